/*
 * Runs a login request off the main thread and, back on the main thread, turns the server's answer
 * into session state, follow-up screens and a game-server connection. Credentials come from one of
 * two constructors: either a name with a password or session id, or a social network token.
 * doInBackground sends them with game, app, locale and device fields through ApiWrapper.
 * onPostExecute rejects failed answers with a matching message; otherwise it fills the shared
 * HTTPClient singleton and its user info, then checks pager, bonus, disturb and registration data
 * in that order. When registration is not yet confirmed, a second account request decides between
 * finishing the login and opening a signup screen. onLoginComplete broadcasts the new session,
 * connects the chosen TCP client and starts the hall or rename screen, then any pager, promotion
 * or disturb screens.
 */
package com.syvavex.base.authorization;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.TextUtils;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.Game;
import com.syvavex.base.Messenger;
import com.syvavex.base.Mode;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.httpserver.HTTPUserInfo;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClientHolder;
import com.zenberel.utils.Log;
import com.zenberel.utils.MessageBox;
import com.zenberel.utils.SafeProgressDialog;
import com.zenberel.utils.UDID;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An AsyncTask can be executed only once, so each login attempt needs a new instance; the result
 * map is null when the request threw.
 */
class LoginTask extends AsyncTask<Void, Void, Map<String, String>> {
	
	/**
	 * Extra keys under which onLoginComplete hands the social network id, token and secret to the
	 * new-name screen.
	 */
	public static final String PARAM_TOKEN = "token";
	public static final String PARAM_TOKEN_SECRET = "secret";
	public static final String PARAM_SOCIAL_ID = "soc_id";

	/**
	 * The first three keys go to the new-name screen; the last two carry the user name and session
	 * in the session broadcast.
	 */
	public static final String INTENT_PARAM_CLIENT_ID = "id";
	public static final String INTENT_PARAM_HOST = "host";
	public static final String INTENT_PARAM_PORT = "port";
	public static final String INTENT_PARAM_USER_NAME = "user";
	public static final String INTENT_PARAM_SESSION = "session";

	/**
	 * Action of the broadcast sent by onLoginComplete; only receivers holding the permission named
	 * there receive it.
	 */
	public static final String ACTION_SET_SESSION = "com.lirina.gamesuite.SET_SESSION";
	
	/**
	 * Called on the main thread: onLoginStarted from onPreExecute and onLoginCancelled from
	 * onCancelled. onLoginFailed or onLoginComplete reports the outcome, and the complete call may
	 * come from the nested account request rather than from onPostExecute.
	 */
	public interface OnLoginListener {
		void onLoginStarted();
		void onLoginFailed();
		void onLoginCancelled();
		void onLoginComplete();
	}
	
	private Context context;
	private OnLoginListener listener;
	private boolean showProgressDialog;
	/**
	 * 0 selects name login in doInBackground; 1, 3 and 4 select the social token fields; any other
	 * value sends no credential fields.
	 */
	private int socNetworkId = 0;
	private String token;
	private String tokenSecret;
	/**
	 * Non-null only between showProgressDialog and hideProgressDialog.
	 */
	private ProgressDialog progressDialog; 
	/**
	 * Stored into HTTPClient on success and read back from there in onLoginComplete to pick the
	 * TCP client to connect.
	 */
	private int currentTcpClient;
	
	/**
	 * Set in checkRegistrationComplete and used by onLoginComplete for the TCP connection and as
	 * extras for the new-name screen.
	 */
	private String host;
	private int port;

	private String login;
	
	/**
	 * Copied into HTTPClient on success; when empty, the session id is sent instead of a password.
	 */
	private String passwd;
	
	private String session;
	
	//pager
	private boolean hasPagerMessages;
	/**
	 * Filled by checkPager and sent as extras to PagerActivity; challenges keep only entries tied
	 * to the current game.
	 */
	private ArrayList<PagerActivity.PagerMessage> messages = new ArrayList<PagerActivity.PagerMessage>();
	private ArrayList<PagerActivity.Challenge> challenges = new ArrayList<PagerActivity.Challenge>();
	
	//bonus
	private boolean hasBonus;
	/**
	 * Passed to PromotionActivity as end_date when non-empty.
	 */
	private String bonusExpiration;

	//disturb
	private boolean hasDisturb;
	private String disturbMessage;

	// kept as fields so the account check callback can read them
	private int tries;
	/**
	 * Starts false; the nested account task may set it true when the email is verified or a new
	 * email is pending.
	 */
	private boolean registrationComplete;

	/**
	 * Password login when passwd is non-empty, otherwise session-id login; socNetworkId stays 0 so
	 * the name path is taken.
	 */
	public LoginTask(Activity context, int currentTcpClient, String login, String passwd, String session, OnLoginListener listener) {
		this.context = context;
		this.currentTcpClient = currentTcpClient;
		this.login = login;
		this.passwd = passwd;
		this.session = session;
		this.listener = listener;
	}

	/**
	 * Social login; login and passwd stay null, so HTTPClient is given a null password on success.
	 */
	public LoginTask(Context context, int currentTcpClient, int socNetworkId, String token, String tokenSecret, OnLoginListener listener) {
		this.context = context;
		this.currentTcpClient = currentTcpClient;
		this.socNetworkId = socNetworkId;
		this.token = token;
		this.tokenSecret = tokenSecret;
		this.listener = listener;
	}

	/**
	 * Must be called before execute, since onPreExecute reads the flag.
	 */
	public void setShowsProgressDialog() {
		this.showProgressDialog = true;
	}

	/**
	 * Use to display progressive dialog before login will be complete.
	 */
	private void showProgressDialog() {
		progressDialog = SafeProgressDialog.show(context, context.getString(R.string.wait), context.getString(R.string.loading));
	}

	/**
	 * Dismiss dialog after login will be done.
	 */
	private void hideProgressDialog() {
		// Catching every exception also covers calls when no dialog was shown, since dismissing
		// through a null field throws; the finally clears the field either way.
		try {
			progressDialog.dismiss();
		} catch (Exception e) {

		} finally {
			progressDialog = null;
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Runs on the main thread before doInBackground, so the dialog is up before the listener
		// hears of the start.
		if (showProgressDialog) {
			showProgressDialog();
		}
		if (listener != null) {
			listener.onLoginStarted();
		}
	}

	@Override
	protected void onCancelled() {
		// A cancelled task gets this call instead of onPostExecute, so the dialog has to be closed
		// here.
		super.onCancelled();
		hideProgressDialog();
		if (listener != null) {
			listener.onLoginCancelled();
		}
	}
	
	private Map<String, String> createTestResponse(){
		final Map<String, String> map = new HashMap<String, String>();
		map.put("tries", "-1");
		map.put("status", "16704");
		map.put("acct_value", "0.13");
		map.put("name", "Main Hall");
		map.put("bonus", "2012-04-02");
		map.put("port", "15041");
		map.put("host", "203.0.113.27");
		map.put("session", "37926527720338");
		map.put("pager", "{\"messages\":[{\"Message\":\"You've been banned!\", \"TimeStamp\":\"test\"}],\"challenges\":[]}");
		map.put("sign_needed", "0");
		map.put("user_id", "810004173342");
		map.put("usr", "test_player");
		map.put("code", "0");
		map.put("stop", "1");
		return map;
	}

	@Override
	protected Map<String, String> doInBackground(Void... arg0) {
		// Credential keys depend on socNetworkId; the fields after the branch are sent with every
		// login.
		Map<String, String> data = new HashMap<String, String>();
		if (socNetworkId == 0) {
			data.put("usr", login);			
			// Example: passwd "" and session "abc" send usr plus sid=abc and no password key.
			if(!TextUtils.isEmpty(passwd)){
				data.put("password", passwd);
			}else{
				data.put("sid", session);
			}
		} else {
			if (socNetworkId == 4) { // Facebook
				data.put("fbtoken", token);
			} else if (socNetworkId == 1) { // Twitter
				data.put("twittertoken", token);
				data.put("twittersecret", tokenSecret);
			} else if (socNetworkId == 3) { // Google
				data.put("googletokenid", token);
			}
		}
		data.put("game_id", Integer.toString(Game.getInstance().getGameId()));
		data.put("app", Game.getInstance().getAppIdentifier());
		data.put("lang", BaseApplication.getInstance().getString(R.string.locale)); //client language
		data.put("udid", UDID.id());
		Map<String, String> response = null;
		try{
			// Any exception from the mode refresh or the request leaves response null, which
			// onPostExecute treats as a connection problem.
			Mode.refreshMode();
			response = ApiWrapper.requestAction("login", data);
		}catch (Exception e){
			if (Log.LOG_ENABLED){
				Log.e("Failed to login");
				e.printStackTrace();
			}
		}
		return response;
	}

	@Override
	protected void onPostExecute(Map<String, String> result) {
		super.onPostExecute(result);

		// A null result means the request threw, so the user gets the connection dialog with a
		// shortcut to network settings.
		if (result == null) {
			hideProgressDialog();
			showConnectionProblemsDialog(context);
			if (listener != null) {
				listener.onLoginFailed();
			}
		} else {
			// Failure when code is positive or the session is absent or empty. Example: code 0
			// with session "" still fails, and since the code is neither 2 nor 75, a message
			// appears only if descr is present.
			int code = Integer.parseInt(result.get("code"));
			if ((code > 0) || (!result.containsKey("session")) || (result.get("session").length() == 0)) {
				hideProgressDialog();
				if (code == 2) {
					// Session has expired
					MessageBox.show(R.string.error, R.string.login_session_expired);
				} else if(code == 75) {								
					// The update dialog's button opens the URL taken from the google_play field.
					showUpdateDialog(context, result.get("google_play"));				
				} else {
					if (result.containsKey("descr")) {
	
						String descr = context.getString(R.string.login_connection_error);
						// Codes 22 and 23 get the authentication message and any other code gets
						// the generic connection message; the descr text itself is never shown.
						if (code == 22 || code == 23) {
							descr = context.getString(R.string.login_error_auth);
						}
						MessageBox.show(R.string.error, descr);
					}
				}
				if (listener != null) {
					listener.onLoginFailed();
				}
			} else {
				// status is a bit field, and each Player.Flag value below is tested against it
				// with a bitwise AND.
				long flags = Long.parseLong(result.get("status"));
				final HTTPClient client = HTTPClient.getInstance();
				// The HTTPClient singleton keeps the session for later requests; the TCP client id
				// set here is the one onLoginComplete connects.
				client.setTcpClientId(currentTcpClient);
				client.setSession(result.get("session"));
				client.setUser(result.get("usr"));
				client.setPassword(passwd);
				client.setUserId(Long.parseLong(result.get("user_id")));
				if (result.containsKey("sign_needed"))
					client.setNeedsSignature(Integer.parseInt(result.get("sign_needed")) != 0);
				else 
					client.setNeedsSignature(false);
				// Email and registration start as not done; checkRegistrationComplete or the
				// account request sets them afterwards.
				client.setEmailConfirmed(false);
				client.setRegistrationComplete(false);
	
				HTTPUserInfo info = client.currentUserInfo;
				// A missing or literal "null" acct_value leaves the balance null; "0.13" becomes
				// 0.13f.
				info.accountBalance = (result.containsKey("acct_value") && !"null".equals(result.get("acct_value"))) ? Float.valueOf(Float.parseFloat(result.get("acct_value"))) : null;
				info.userName = client.getUser();
				info.badGuy = (flags & Player.Flag.BADGUY.value) > 0;
				info.bonusTickets = (flags & Player.Flag.PROMO.value) > 0;
				info.isVip = (flags & Player.Flag.VIP.value) > 0;				
				info.canSendLogs = (flags & Player.Flag.ANDRDEBUG.value) > 0;
				info.uid = result.get("user_id");
				info.flags = flags;
				
				if (info.isMoneyPlayer()) {
					Mode.setCurrentMode(Mode.FULL);
				} 
				// True only for the exact string "1".
				boolean stop = (result.get("stop") != null) && (result.get("stop").equals("1"));
				// Pager data is parsed before the stop check so a stopped account is shown its
				// messages instead of the generic banned message.
				checkPager(result);

				if (stop) {
					hideProgressDialog();
					if (hasPagerMessages) {
						Intent intent = new Intent(context, PagerActivity.class);
						intent.putExtra("messages", messages);
						intent.putExtra("challenges", challenges);
						context.startActivity(intent);
					} else {
						MessageBox.show(R.string.error, R.string.LOGIN_BANNED);
					}
					if (listener != null) {
						listener.onLoginFailed();
					}
					// Returning here skips bonus, disturb and registration handling, so no game
					// connection is made.
					return;
				}
				// These run in this order because onLoginComplete, reached from
				// checkRegistrationComplete, reads the flags set by the first two.
				checkBonus(result);
				checkDisturb(result);
				checkRegistrationComplete(result);
			}
		}
	}

	private void checkPager(Map<String, String> result){
		try{
			String pager = result.get("pager");
			// Any parse failure is caught and logged; entries added before it stay in the lists,
			// but hasPagerMessages stays false because it is set only after both loops.
			JSONObject jObj = new JSONObject(pager);
			JSONArray messages = jObj.getJSONArray("messages");
			for(int i = 0;i < messages.length(); i++){
				PagerActivity.PagerMessage message = new PagerActivity.PagerMessage(messages.getJSONObject(i));
				this.messages.add(message);
			}
			JSONArray challenges = jObj.getJSONArray("challenges");
			for(int i = 0;i < challenges.length(); i++){
				PagerActivity.Challenge challenge = new PagerActivity.Challenge(challenges.getJSONObject(i));
				// Challenges for other games are dropped, so a response holding only those shows
				// no pager.
				if(challenge.isRelatedToCurrentGame()){
					this.challenges.add(challenge);
				}
			}
			if(this.challenges.size() > 0 || this.messages.size() > 0){
				this.hasPagerMessages = true;
			}
		}catch (Exception e) {
			//parsing pager data failed
			if (Log.LOG_ENABLED){
				Log.e("Cannot parse pager messages");
				e.printStackTrace();
			}
		}
	}

	private void checkBonus(Map<String, String> result){
		if(result.containsKey("bonus")){
			this.bonusExpiration = result.get("bonus");
			// A null or empty value leaves hasBonus false; checkDisturb applies the same rule to
			// disturb.
			if(!TextUtils.isEmpty(this.bonusExpiration)){
				this.hasBonus = true;
			}
		}
	}

	private void checkDisturb(Map<String, String> result){
		if(result.containsKey("disturb")){
			this.disturbMessage = result.get("disturb");
			if(!TextUtils.isEmpty(this.disturbMessage)){
				this.hasDisturb = true;
			}
		}
	}

	private void checkRegistrationComplete(Map<String, String> result) {

		// a configured test host and port override the values from the login response
		if (!TextUtils.isEmpty(BaseApplication.getInstance().getTestGameHost())) {
			host = BaseApplication.getInstance().getTestGameHost();
		} else {
			host = result.get("host");
		}

		// Port stays unchanged, 0 on a fresh task, when there is neither a test port nor a port
		// field.
		if (BaseApplication.getInstance().getTestGamePort() != 0) {
			port = BaseApplication.getInstance().getTestGamePort();
		} else if (result.get("port") != null) {
			port = Integer.parseInt(result.get("port"));
		}

		// registration is complete when the login response reports -1 tries
		try {
			// Integer.parseInt also throws NumberFormatException for a missing (null) value,
			// leaving tries at 0 and registration incomplete.
			this.tries = Integer.parseInt(result.get("tries"));
		} catch (NumberFormatException e) {
			Log.w("No tries flag in login response");
		}
		this.registrationComplete = (this.tries == -1);

		if (!this.registrationComplete) {
			// tries did not confirm registration, so a second background request for account data
			// decides; the progress dialog stays up until it returns.
			new AsyncTask<Void, Void, Map<String, String>>() {
				@Override
				protected Map<String, String> doInBackground(Void... params) {
					Map<String, String> response = null;
					try {
						// Any failure gives a null result, which the code below treats as complete
						// registration.
						response = ApiWrapper.requestAction("account", null);
					} catch (Exception e) {
						Log.w("Cannot check registration after login");
					}
					return response;
				}

				@Override
				protected void onPostExecute(Map<String, String> result) {
					super.onPostExecute(result);
					hideProgressDialog();
					if (result == null) {
						// if we fail to get registration status, assume complete for now
						HTTPClient.getInstance().setRegistrationComplete(true);
						HTTPClient.getInstance().setEmailConfirmed(true);
						onLoginComplete();
						if (listener != null) {
							listener.onLoginComplete();
						}
					} else {
						final String emailVerified = result.get("email_verified");
						// With email_verified missing or "null", only a present email_new counts
						// as complete with an unconfirmed email; otherwise registrationComplete
						// stays false.
						if(emailVerified == null || emailVerified.equals("null")){
							if(result.containsKey("email_new")){
								HTTPClient.getInstance().setEmailConfirmed(false);
								MainHallActivity.IS_EMAIL_CONFIRM = false;
								registrationComplete = true;
							}
						}else{
							HTTPClient.getInstance().setEmailConfirmed(true);
							registrationComplete = true;
						}

						HTTPClient.getInstance().setRegistrationComplete(registrationComplete);
						// Example: tries 5 with neither email field opens the signup screen and
						// reports failure; tries 2 in the same case still completes login, with
						// registration marked incomplete.
						if (tries > 3 && !registrationComplete) {
							Intent intent = new Intent(context, VipSignupActivity.class);
							context.startActivity(intent);
							if (listener != null) {
								listener.onLoginFailed();
							}
						} else {
							onLoginComplete();
							if (listener != null) {
								listener.onLoginComplete();
							}
						}
					}
				}

			}.execute();
		} else {
			// registration is already complete, finish the login
			hideProgressDialog();
			// registrationComplete is true on this path, so both flags become true.
			HTTPClient.getInstance().setRegistrationComplete(registrationComplete);
			HTTPClient.getInstance().setEmailConfirmed(registrationComplete);
			onLoginComplete();
			if (listener != null) {
				listener.onLoginComplete();
			}
		}
	}

	private void onLoginComplete() {
	  Log.i("ON LOGIN COMPLETE");
		// Notify other clients about the new session
		try {
			Intent response = new Intent(ACTION_SET_SESSION);
			response.putExtra(INTENT_PARAM_USER_NAME, HTTPClient.getInstance().getUser());
			response.putExtra(INTENT_PARAM_SESSION, HTTPClient.getInstance().getSession());
			// Only receivers holding this permission get the user name and session; any failure is
			// logged and login continues.
			BaseApplication.getInstance().sendBroadcast(response, 
              	"com.lirina.gamesuite.SINGLE_SIGN_ON");
		} catch (Exception e) {
			Log.w("Cannot send single sign-on notification", e);
		}

		// Start and connect to the main hall
		try {
			String user = HTTPClient.getInstance().getUser();
			// A name starting with '*' goes to the new-name screen, which also receives the client
			// id, server address and social credentials; other names go straight to the main hall.
			// Both paths connect the TCP client first.
			if (user.length() > 0 && user.charAt(0) == '*') {
				Intent intent = new Intent(context, NewLoginNameActivity.class);
				int tcpID = HTTPClient.getInstance().getTcpClientId();
        // setHost comes before connect, and JUST_CONNECTED is set before the activity is started.
        TCPClientHolder.getTCPClient(tcpID).setHost(host, port);
				TCPClientHolder.getTCPClient(tcpID).connect();
				MainHallActivity.JUST_CONNECTED = true;
				intent.putExtra(INTENT_PARAM_CLIENT_ID, currentTcpClient);
				intent.putExtra(INTENT_PARAM_HOST, this.host);
				intent.putExtra(INTENT_PARAM_PORT, this.port);
				intent.putExtra(PARAM_SOCIAL_ID, socNetworkId);
				intent.putExtra(PARAM_TOKEN, token);
				intent.putExtra(PARAM_TOKEN_SECRET, tokenSecret);
				context.startActivity(intent);
			} else {
				int tcpID = HTTPClient.getInstance().getTcpClientId();
        TCPClientHolder.getTCPClient(tcpID).setHost(host, port);
				TCPClientHolder.getTCPClient(tcpID).connect();
				MainHallActivity.JUST_CONNECTED = true;
				Intent intent = new Intent(context, MainHallActivity.class);
				context.startActivity(intent);
			}
		} catch (Exception e) {
			// Any exception, including a failed connect, shows the connection error; the pager,
			// bonus and disturb screens below are still started.
			MessageBox.show(R.string.error, R.string.login_connection_error);
		}
		//show Pager at last, when all required info already transfered
		//to all needed objects
		if(hasPagerMessages){
			Intent intent = new Intent(context, PagerActivity.class);
			intent.putExtra("messages", messages);
			intent.putExtra("challenges", challenges);
			context.startActivity(intent);
		}

		if(hasBonus){
			Intent intent = new Intent(context, PromotionActivity.class);
			intent.putExtra("end_date", bonusExpiration);
			context.startActivity(intent);
		}

		if(hasDisturb){
			Intent intent = new Intent(context, DisturbActivity.class);
			intent.putExtra(DisturbActivity.INTENT_PARAM_DISTURB_HTML, disturbMessage);
			context.startActivity(intent);
		}
	}
	
	private void showUpdateDialog(Context context, final String url) {
		// A null context makes this a no-op.
		if(context == null) return;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(R.string.login_old_version_title);		
		builder.setMessage(R.string.login_old_version_message);		
		builder.setPositiveButton(R.string.login_old_version_ok, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {				
				// Uses the method parameter context, captured by the click listener.
				openMarket(context, url);				
			}
		});		
		builder.setNeutralButton(R.string.login_old_verison_cancel, null);		
		builder.show();
	}
	
	/**
	 * True when at least one activity can handle the intent in the default category.
	 */
	private boolean isIntentAvailable(Context context, Intent intent) {
		List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 
				PackageManager.MATCH_DEFAULT_ONLY);

		return list.size() > 0;
	}
	
	private void openMarket(Context context, String url) {
		Uri market = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, market);
		// A URL with a handler opens directly, with flags that keep the opened screen out of
		// history and clear it on task reset. Otherwise the fallback depends on os.name: "qnx"
		// opens a store search for the app name, and anything else opens a fixed web page.
		if (isIntentAvailable(context, intent)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

			context.startActivity(intent);
		} else {
			// check if it is BlackBerry
			if (System.getProperty("os.name").equalsIgnoreCase("qnx")) {
				// let's open browser
				String appworldURL = "http://appworld.blackberry.com/webstore/search/"
						+ URLEncoder.encode(context.getString(R.string.app_name)) + "/";

				// The app name is URL-encoded so spaces and symbols survive in the search path.
				context.startActivity(
						new Intent(Intent.ACTION_VIEW, Uri.parse(appworldURL))
				);
			} else {
				String marketUrl = "http://games.example/andr/mobile.shtml";
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
			}
		}
	}

	private void showConnectionProblemsDialog(final Context context) {
		// Posted through Messenger rather than shown directly; if no activity handles the wireless
		// settings action, the Settings option shows an error message.
		Messenger.MessageBuilder messageBuilder = new Messenger.MessageBuilder();
		messageBuilder.setTitle(context.getString(R.string.error));
		messageBuilder.setMessage(context.getString(R.string.login_connection_error));
		messageBuilder.addOption(context.getString(R.string.settings), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				try {
					Intent settingsIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
					context.startActivity(settingsIntent);
				} catch (ActivityNotFoundException e) {
					MessageBox.show(R.string.error, R.string.settings_error);
				}
			}
		});
		messageBuilder.addOption(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		Messenger.getInstance().postMessage(messageBuilder.create());
	}

}
