/*
 * Base for data objects that refresh themselves in the background on request. update() always
 * starts on the main thread, marks the object busy and notifies listeners. It then runs the
 * subclass's performUpdate() on a shared three-thread pool and posts the outcome back to the main
 * thread, where the state fields are set and listeners are told of success or failure.
 * needsUpdate() throttles refreshes by the last attempt and last success times; only
 * lastUpdateDate survives serialization, and the rest is reset on read.
 */
package com.zenberel.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class Updatable implements Serializable {

	/**
	 * Returned by performUpdate() to mean success; any other value is treated as an error code and
	 * passed to onUpdateFailed.
	 */
	public static final int ERROR_NOT_SET = Integer.MIN_VALUE;
	private static final long MIN_TIME_BETWEEN_UPDATES_MS = 15 * 1000;

	public interface OnUpdateListener {
		public void onUpdateStarted(Updatable updatable);

		public void onUpdateComplete(Updatable updatable);

		public void onUpdateFailed(Updatable updatable, int error);
	}

	protected transient boolean updateInProgress;
	protected transient int lastUpdateError;
	protected transient long lastUpdateAttemptDate;

	protected long lastUpdateDate;

	protected static Executor executor = Executors.newFixedThreadPool(3);
	protected static Handler handler = new Handler(Looper.getMainLooper());
	protected transient WeakObserver<OnUpdateListener> updateObserver;

	private static final long serialVersionUID = 1L;

	protected Updatable() {
		initializeTransientFields();
	}

	/**
	 * Java serialization does not run the constructor, so the transient observer is recreated
	 * here; otherwise it would be null after deserialization.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		initializeTransientFields();
	}

	protected void initializeTransientFields() {
		updateObserver = new WeakObserver<OnUpdateListener>();
	}

	public long getLastUpdateDate() {
		return lastUpdateDate;
	}

	public boolean isUpdateInProgress() {
		return updateInProgress;
	}

	/**
	 * Example: with the 15 s minimum and a subclass interval of 60 s, an object whose last attempt
	 * was 10 s ago returns false, while one attempted 20 s ago and last updated 70 s ago returns
	 * true.
	 */
	public boolean needsUpdate() {
		if (updateInProgress)
			return false;

		Date d = new Date();
		long time = d.getTime();
		
		if ((time - lastUpdateAttemptDate) < getMinTimeBetweenUpdates()) // Checking if the time from last update start is less than min allowed time between two updates
			return false;

		return (time - lastUpdateDate) > getTimeBetweenUpdates(); // Checking if the time from last update is more than allowed time between updates
	}
	
	public boolean hasCache()
	{
		return lastUpdateDate != 0;
	}

	public int getLastError() {
		return lastUpdateError;
	}

	public void update() {
		// Calls from other threads are re-posted to the main looper, so the in-progress flag and
		// listener callbacks are only touched on the main thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					update();
				}
			});
			return;
		}

		if (updateInProgress)
			return;

		updateInProgress = true;
		lastUpdateAttemptDate = new Date().getTime();
		for (OnUpdateListener l : updateObserver.getListeners()) {
			l.onUpdateStarted(this);
		}
		executor.execute(new Runnable() {

			@Override
			public void run() {
				try {
					final int error = performUpdate();

					// Result handling is posted back to the main thread; lastUpdateDate only
					// advances on success, so after a failure needsUpdate() turns true again once
					// the minimum gap has passed.
					handler.post(new Runnable() {

						@Override
						public void run() {
							updateInProgress = false;
							lastUpdateError = error;

							if (error == ERROR_NOT_SET) {
								lastUpdateDate = new Date().getTime();
								Log.v("Update complete " + Updatable.this.getClass().getSimpleName());
								for (OnUpdateListener l : updateObserver.getListeners()) {
									l.onUpdateComplete(Updatable.this);
								}
							} else {
								Log.w("Cannot update " + Updatable.this.getClass().getSimpleName() + " " + lastUpdateError);
								for (OnUpdateListener l : updateObserver.getListeners()) {
									l.onUpdateFailed(Updatable.this, error);
								}
							}

						}
					});
				} catch (final Exception e) {
					// An exception from performUpdate() is rethrown on the main thread rather than
					// reported to listeners.
					handler.post(new Runnable() {

						@Override
						public void run() {
							throw new RuntimeException(e);
						}
					});
				}
			}
		});
	}

	public WeakObserver<OnUpdateListener> getUpdateObserver() {
		return updateObserver;
	}

	protected abstract int performUpdate();

	protected abstract long getTimeBetweenUpdates();

	public void addOnUpdateListener(OnUpdateListener listener) {
		updateObserver.addListener(listener);
	}

	public void removeOnUpdateListener(OnUpdateListener listener) {
		updateObserver.removeListener(listener);
	}

	public long getMinTimeBetweenUpdates() {
		return MIN_TIME_BETWEEN_UPDATES_MS;
	}

}
