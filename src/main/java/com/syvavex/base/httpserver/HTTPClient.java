/*
 * Keeps the web login state in one process-wide instance. setUser and setSession also copy their
 * value to the game connection found by tcpClientId, so setTcpClientId must come first for the
 * copy to happen. Before that, the value is kept here only. The balance is read through the
 * "account" action on a background thread, and currentUserInfo is updated on the main thread. The
 * autorefresh loop reposts itself on a main-looper handler until the balance changes or its count
 * runs out.
 */
package com.syvavex.base.httpserver;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.Messenger;
import com.syvavex.base.R;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.TCPClientHolder;
import com.zenberel.utils.Log;

import java.util.Map;

/**
 * The web session of the logged-in user. User and session are handed on to the game server connection.
 */
public class HTTPClient {

	/**
	 * With 30 runs 10 s apart, refreshes happen at 0, 10, ..., 290 s. The 31st run, at 300 s,
	 * stops the loop.
	 */
	private static final long BALANCE_AUTOREFRESH_INTERVAL_MS = 10 * 1000;
	private static final int BALANCE_AUTOREFRESH_COUNT = 30;

	private static HTTPClient instance;

	public HTTPUserInfo currentUserInfo = new HTTPUserInfo();

	private String user;
	private String session;
	private String password;
	private long userId;
	private int tcpClientId;
	private boolean needsSignature;
	private boolean emailConfirmed;
	private boolean registrationComplete;
	/**
	 * Volatile because it is written on the main thread by onPostExecute, and through the setter
	 * by any caller, and it is read from other threads.
	 */
	private volatile boolean balanceDidChange;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private int balanceAutorefreshesLeft;
	private final Runnable balanceAutorefresh = new Runnable() {
		@Override
		public void run() {
			// Short-circuit order matters. Once the balance has changed, the counter is not
			// touched and nothing is reposted. Otherwise the old count is compared, then
			// decremented, so 30 gives exactly 30 refreshes.
			if (!balanceDidChange && balanceAutorefreshesLeft-- > 0) {
				// The refresh is asynchronous, so a change it finds is seen by the next run 10 s
				// later, not by this one.
				refreshBalance();
				handler.postDelayed(this, BALANCE_AUTOREFRESH_INTERVAL_MS);
			}
		}
	};

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized HTTPClient getInstance() {
		if (instance == null) {
			instance = new HTTPClient();
		}
		return instance;
	}

	private HTTPClient() {
	}

	public String getUser() {
		return user;
	}

	/**
	 * If no connection is registered under tcpClientId, the new user is stored here only.
	 */
	public void setUser(String user) {
		this.user = user;
		TCPClient tcpClient = TCPClientHolder.getTCPClient(tcpClientId);
		if (tcpClient != null) {
			tcpClient.setUser(user);
		}
	}

	public String getSession() {
		return session;
	}

	/**
	 * Same forwarding as setUser: a missing connection keeps the session here only.
	 */
	public void setSession(String session) {
		this.session = session;
		TCPClient tcpClient = TCPClientHolder.getTCPClient(tcpClientId);
		if (tcpClient != null) {
			tcpClient.setSession(session);
		}
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public int getTcpClientId() {
		return tcpClientId;
	}

	public void setTcpClientId(int tcpClientId) {
		this.tcpClientId = tcpClientId;
	}

	public void setNeedsSignature(boolean needsSignature) {
		this.needsSignature = needsSignature;
	}

	public boolean isEmailConfirmed() {
		return emailConfirmed;
	}

	public void setEmailConfirmed(boolean emailConfirmed) {
		this.emailConfirmed = emailConfirmed;
	}

	public boolean isRegistrationComplete() {
		return registrationComplete;
	}

	public void setRegistrationComplete(boolean registrationComplete) {
		this.registrationComplete = registrationComplete;
	}

	/**
	 * Returns true when the balance changed outside the game server, which learns it only on a new connection.
	 */
	public boolean didBalanceChange() {
		return balanceDidChange;
	}

	public void setBalanceDidChange(boolean balanceDidChange) {
		this.balanceDidChange = balanceDidChange;
	}

	/**
	 * Reads the balance of the account ("account" action, "acct_value") and marks it changed when it differs.
	 */
	public void refreshBalance() {
		new AsyncTask<Void, Void, Map<String, String>>() {
			@Override
			protected Map<String, String> doInBackground(Void... params) {
				try {
					return ApiWrapper.requestAction("account", null);
				} catch (Exception e) {
					Log.w("Cannot refresh balance", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(Map<String, String> result) {
				// requestAction turns a JSON null into the text "null", so both a missing key and
				// an explicit null leave the balance untouched.
				if (result == null || !result.containsKey("acct_value") || "null".equals(result.get("acct_value"))) {
					return;
				}
				// Float.valueOf throws NumberFormatException for non-numeric text, and this runs
				// on the main thread.
				Float balance = Float.valueOf(result.get("acct_value"));
				// Float.equals compares values, and a null stored balance never equals the new
				// one. As a result, the first successful read after login always marks the balance
				// changed.
				if (!balance.equals(currentUserInfo.accountBalance)) {
					currentUserInfo.accountBalance = balance;
					// Only ever set to true here; only setBalanceDidChange can clear it.
					balanceDidChange = true;
				}
			}
		}.execute();
	}

	/**
	 * Refreshes the balance every few seconds for a while, until it changes (tickets bought on the web).
	 */
	public void startBalanceAutorefresh() {
		// Removing the pending run first makes a second call restart the count, instead of running
		// two loops side by side.
		handler.removeCallbacks(balanceAutorefresh);
		balanceAutorefreshesLeft = BALANCE_AUTOREFRESH_COUNT;
		handler.post(balanceAutorefresh);
	}

	/**
	 * Tells the user that the game server needs a new connection to know the new balance, and offers it.
	 */
	public static void showReconnectionRequiredDialog() {
		Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
		builder.setTitle(BaseApplication.getInstance().getString(R.string.MB_WARNING));
		builder.setMessage(BaseApplication.getInstance().getString(R.string.reconnection_required));
		builder.addOption(BaseApplication.getInstance().getString(R.string.MB_RECONNECTION), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// A missing connection (null from the holder) or a failed reconnect is caught
					// and only logged.
					TCPClientHolder.getTCPClient(getInstance().getTcpClientId()).reconnect();
				} catch (Exception e) {
					Log.e("Cannot reconnect", e);
				}
			}
		});
		builder.addOption(BaseApplication.getInstance().getString(R.string.cancel), null);
		Messenger.getInstance().postMessage(builder.create());
	}
}
