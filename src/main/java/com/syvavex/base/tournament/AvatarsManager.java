/*
 * Fetches user avatar bitmaps over HTTP and keeps the most recently used ones in memory, handing
 * each result to listeners on the main thread. loadAvatar answers from the cache through a post to
 * the main looper, joins a download already running for the same user, or starts a new
 * GetAvatarTask. When a task finishes, onPostExecute calls loadingComplete, which caches the
 * bitmap, drops the task and notifies every listener that waited on it. The shared maps and
 * listener lists are touched only while the enum's lock is held.
 */
package com.syvavex.base.tournament;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.zenberel.utils.Log;
import com.zenberel.utils.SharedHTTPClient;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.http.HttpResponse;

/**
 * Load user avatars and store them in cache
 */
public enum AvatarsManager {
	INSTANCE;
	
	public interface OnAvatarLoadedListener {
		public void onAvatarLoaded(long userId, Bitmap bitmap);
	}
	
	private static final int MAX_AVATARS_IN_CACHE = 15;
	
	private HashMap<Long, GetAvatarTask> activeTasks = new HashMap<Long, GetAvatarTask>(); 	
	/**
	 * Access order plus removeEldestEntry make this an LRU cache: with 15 entries, adding a 16th
	 * evicts the one read or written longest ago.
	 */
	private LinkedHashMap<Long, Bitmap> avatars = new LinkedHashMap<Long, Bitmap>(MAX_AVATARS_IN_CACHE, 0.75f, true) {
		
		private static final long serialVersionUID = 1L;
		@Override
		protected boolean removeEldestEntry(java.util.Map.Entry<Long, Bitmap> eldest) {
			return size() > MAX_AVATARS_IN_CACHE;
		}
	};
	
	private Handler mainLoopHandler = new Handler(Looper.getMainLooper());
	
	public synchronized void loadAvatar(final long userId, final OnAvatarLoadedListener listener) {
		final Bitmap cachedImage = avatars.get(userId);
		if (cachedImage != null) {
			// Even a cache hit is delivered later on the main thread, so callers always get the
			// callback asynchronously.
			mainLoopHandler.post(new Runnable() {
				
				@Override
				public void run() {
					listener.onAvatarLoaded(userId, cachedImage);
				}
			});
		} else {
			GetAvatarTask oldTask = activeTasks.get(userId);
			if (oldTask != null) {
				// A second request for a user whose avatar is already downloading adds its
				// listener instead of starting another fetch.
				oldTask.addListener(listener);
			} else {
				GetAvatarTask newTask = new GetAvatarTask(userId, listener);
				activeTasks.put(userId, newTask);
				newTask.execute();
			}
		}
	}
	
	private void loadingComplete(GetAvatarTask task) {
		synchronized (this) {
			// A failed load stores null here. Since a null from get counts as a miss, the next
			// request for that user downloads again.
			avatars.put(task.userId, task.avatar);
			activeTasks.remove(task.userId);
			for (OnAvatarLoadedListener listener : task.listeners) {
				listener.onAvatarLoaded(task.userId, task.avatar);
			}
		}
	}
	
	private class GetAvatarTask extends AsyncTask<Void, Void, Bitmap> {
		private Bitmap avatar;
		private ArrayList<OnAvatarLoadedListener> listeners = new ArrayList<AvatarsManager.OnAvatarLoadedListener>();
		private long userId;
		
		public GetAvatarTask(long userId, OnAvatarLoadedListener listener) {
			this.userId = userId;
			this.listeners.add(listener);
		}
		
		public void addListener(OnAvatarLoadedListener listener) {
			listeners.add(listener);
		}
		
		@Override
		protected Bitmap doInBackground(Void... params) {
			String url = String.format(Locale.US, "http://www.playhall.example/cgi-bin/get_avatar.plx?uid=%d&size=6", userId);
			Bitmap bitmap = null;
			try {
				HttpResponse response = SharedHTTPClient.executeGet(url, null);
				// Only a 2xx response is decoded; for any other status, or on any exception, the
				// task returns null.
				if (response != null && response.getStatusLine().getStatusCode() >=200 && response.getStatusLine().getStatusCode() < 300) {
					InputStream content = response.getEntity().getContent();
					bitmap = BitmapFactory.decodeStream(content);
					content.close();
				}
			} catch (Exception e) {
				if (Log.LOG_ENABLED) {
					Log.e("Data at url " + url + " is not an image");
					e.printStackTrace();
				}
			}
			return bitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			// onPostExecute runs on the main thread, so the listeners are called there too.
			avatar = result;
			loadingComplete(this);
		}
	}
}
