/*
 * Base for the app's activities. It keeps one static record of the foreground activity, tells
 * registered listeners when that record changes, and ties each activity to a TCP client id that
 * travels between activities as an intent extra. onCreate resolves the id against TCPClientHolder.
 * onResume adopts a higher id from the intent and registers the server-issue listener on that
 * client, and onPause unregisters it. A server error or lost connection on an activity whose
 * subclass requires authorization sends the user to LoginActivity.
 */
package com.syvavex.base;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Bundle;

import com.syvavex.base.authorization.LoginActivity;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.listeners.OnServerIssuesListener;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.TCPClientHolder;

import java.util.LinkedList;
import java.util.List;

/**
 * Parent activity in application.
 * Every started activity receives the id of the current TCP client as an intent extra.
 */
public abstract class BaseActivity extends Activity {

	public interface OnCurrentActivityChangedListener {
		public void onActivityDidDisappear();

		public void onActivityDidAppear(Activity activity);
	}

	public static final String CUR_TCP_CLIENT_ID = "com.syvavex.base.cur_tcp_client_id";
	protected static final String IS_NEEDED_TO_SHOW_DISCONNECT_INFO = "is_needed_to_show_disconnect_info";
	/**
	 * Set in onResume and cleared in onPause only while it still points at the pausing activity,
	 * so another activity that has already resumed is not replaced with null.
	 */
	private static BaseActivity currentActivity = null;
	private static List<OnCurrentActivityChangedListener> listeners = new LinkedList<OnCurrentActivityChangedListener>();
	/**
	 * Id of the TCP client this activity uses; it starts at 0 and is copied into every intent this
	 * activity starts.
	 */
	protected int currentTcpClient;

	/**
	 * Registered on the current client in onResume and removed in onPause, so only a resumed
	 * activity reacts; subclasses returning false from isAuthorizationRequires ignore both events.
	 */
	private OnServerIssuesListener onServerErrorlistener = new OnServerIssuesListener() {

		@Override
		public void onErrorOccurred() {
			if (isAuthorizationRequires()) {
				switchToLogin();
			}
		}

		@Override
		public void onConnectionLost() {
			if (isAuthorizationRequires()) {
				switchToLogin();
			}
		}
	};
	/**
	 * Pending request from switchToLoginScreen; the next onResume consumes it when no activity was
	 * current, and switchToLogin resets it.
	 */
	private static boolean switchToMainScreen = false;

	/**
	 * Listeners run synchronously in registration order; null means no activity is in the
	 * foreground.
	 */
	private static void setCurrentActivity(BaseActivity activity) {
		currentActivity = activity;
		if (currentActivity != null) {
			for (OnCurrentActivityChangedListener listener : listeners) {
				listener.onActivityDidAppear(activity);
			}
		} else {
			for (OnCurrentActivityChangedListener listener : listeners) {
				listener.onActivityDidDisappear();
			}
		}
	}

	public static BaseActivity getCurrentActivity() {
		return currentActivity;
	}

	public static void addOnCurrentActivityChangedListener(OnCurrentActivityChangedListener listener) {
		listeners.add(listener);
	}

	public static void removeOnCurrentActivityChangedListener(OnCurrentActivityChangedListener listener) {
		listeners.remove(listener);
	}

	public BaseActivity() {
		super();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		final Intent intent = getIntent();
		if (intent.hasExtra(CUR_TCP_CLIENT_ID)) {
			currentTcpClient = intent.getIntExtra(CUR_TCP_CLIENT_ID, 0);
		}
		// Checked before any lookup: if the holder is not initialized, any earlier clients are
		// gone and a fresh client is generated below.
		boolean recreatedClient = !TCPClientHolder.isInitialized();
		TCPClient tcpClient = TCPClientHolder.getTCPClient(currentTcpClient);
		// An unknown id also falls back to a new client; for example, an extra of 4 that the
		// holder no longer knows yields a freshly generated id.
		if (recreatedClient || tcpClient == null) {
			currentTcpClient = TCPClientHolder.generateTCPClient().getId();
		}
		// An incoming id that can't be honored because the holder was re-created sends the user
		// back to login; an activity launched without the extra keeps its new client.
		if (recreatedClient && intent.hasExtra(CUR_TCP_CLIENT_ID)) {
			switchToLogin();
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		setCurrentActivity(this);
		if (switchToMainScreen) {
			switchToLogin();
		}
		final Intent intent = getIntent();
		if (intent.hasExtra(CUR_TCP_CLIENT_ID)) {
			int tcpClientId = intent.getIntExtra(CUR_TCP_CLIENT_ID, 0);
			// Only a larger id is adopted. With current 3 and an extra of 5, client 5 must exist
			// and be connected; otherwise login is shown and the method returns before any
			// listener is registered. An extra of 3 or less changes nothing.
			if (currentTcpClient < tcpClientId) {
				TCPClient tcpClient = TCPClientHolder.getTCPClient(tcpClientId);
				if (tcpClient == null || !tcpClient.isConnected()) {
					switchToLogin();
					return;
				}
				currentTcpClient = tcpClientId;
			}
		}
		// Registration uses the possibly updated id, and the unregister in onPause reads the same
		// field.
		TCPClientHolder.getTCPClient(currentTcpClient).registerOnErrorListener(onServerErrorlistener);
	}

	@Override
	protected void onPause() {
		if (currentActivity == this) {
			setCurrentActivity(null);
		}
		TCPClientHolder.getTCPClient(currentTcpClient).unregisterOnErrorListener(onServerErrorlistener);
		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(newConfig.orientation);
		}
	}

	/**
	 * Callable without an activity; if none is in the foreground, the flag makes the next resumed
	 * activity switch instead.
	 */
	public static void switchToLoginScreen() {
		switchToMainScreen = true;
		if (getCurrentActivity() != null) {
			getCurrentActivity().switchToLogin();
		}
	}

	public abstract boolean isAuthorizationRequires();

	/**
	 * Clears the HTTP session and user, then finishes this activity; the login intent also
	 * receives CUR_TCP_CLIENT_ID through the startActivity override.
	 */
	private void switchToLogin() {
		switchToMainScreen = false;
		Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra(IS_NEEDED_TO_SHOW_DISCONNECT_INFO, true);
		HTTPClient.getInstance().setSession(null);
		HTTPClient.getInstance().setUser(null);
		startActivity(intent);
		finish();
	}

	/**
	 * All three start overrides stamp the current client id, so the next activity's onCreate and
	 * onResume can reuse the same client.
	 */
	@Override
	public void startActivity(Intent intent) {
		intent.putExtra(CUR_TCP_CLIENT_ID, currentTcpClient);
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		intent.putExtra(CUR_TCP_CLIENT_ID, currentTcpClient);
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
		intent.putExtra(CUR_TCP_CLIENT_ID, currentTcpClient);
		super.startActivityForResult(intent, requestCode, options);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Replaces the stored intent so the following onResume reads the client id from the newest
		// launch rather than the first one.
		super.onNewIntent(intent);
		setIntent(intent);
	}

	public int getCurrentTcpClient() {
		return currentTcpClient;
	}
}
