/*
 * Lets a user choose a new login name. Each edit to the name field queues a background
 * availability check, and its result is shown in the note below the field. The submit action sends
 * a change_login request. On success it saves the name and starts a social-network login with the
 * token and secret read from the intent. A separate registration path sends a register request
 * built from the typed name plus game and device identifiers, and on success offers to log in with
 * that name. The running tasks are held in fields, so a newer check can cancel an older one and
 * onPause can cancel registration.
 */
package com.syvavex.base.authorization;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.Game;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.utils.YearListCell;
import com.zenberel.utils.InternetConnection;
import com.zenberel.utils.Log;
import com.zenberel.utils.MessageBox;
import com.zenberel.utils.SafeProgressDialog;
import com.zenberel.utils.UDID;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewLoginNameActivity extends BaseActivity
{
	public static final String INTENT_PARAM_CLIENT_ID = "id";
	public static final String INTENT_PARAM_HOST = "host";
	public static final String INTENT_PARAM_PORT = "port";
	public static final String INTENT_PARAM_SOCIAL_ID = "soc_id";
	public static final String INTENT_PARAM_TOKEN = "token";
	public static final String INTENT_PARAM_TOKEN_SECRET = "secret";

	private Adapter adapter; 
	
	private EditText userName;
	private TextView note;
	private RegistrationTask registrationTask;
	/**
	 * Holds the in-flight availability check. It is cancelled before a new check starts and set
	 * back to null once its result is shown.
	 */
	private AsyncTask<Void, Void, Map<String, String>> checkNameTask;
	private String captchaKey = null;
	/**
	 * Created when the activity is constructed on the main thread, so runnables posted here run on
	 * the main thread, where the AsyncTask is started.
	 */
	private final Handler handler = new Handler();

	/**
	 * The client id, host and port are read from the intent extras in onCreate. socNetworkId,
	 * token and tokenSecret are later passed to login after a successful name change.
	 */
	private int clientID;
	private String host, token, tokenSecret;
	private int port;
	private int socNetworkId = 0;
	
	private ProgressBar progressBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.new_login_name_layout);

		// Assumes the launching intent carries extras. getExtras returns null otherwise, and the
		// reads below would then throw.
		Bundle bundle = getIntent().getExtras();
		clientID = bundle.getInt("id");
		host = bundle.getString("host");
		port = bundle.getInt("port");
		socNetworkId = bundle.getInt("soc_id");
		token = bundle.getString("token");
		tokenSecret = bundle.getString("secret");

		HTTPClient client = HTTPClient.getInstance();
		client.getSession();
		userName = (EditText)findViewById(R.id.username);

		note = (TextView)findViewById(R.id.checkLoginNote);
		progressBar = (ProgressBar)findViewById(R.id.newProgress);

		note.setText(getResources().getString(R.string.signup_note1));
		note.setTextColor(Color.BLACK);
		
		// Starts a check only when the text really differs from the last value seen, so callbacks
		// that repeat the same text do not restart the request.
		userName.addTextChangedListener(new TextWatcher()
		{
			// Last text seen by afterTextChanged. It is null until the first change, so the first
			// non-empty text always differs and triggers a check.
			String prevName = null;
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Clearing the field drops any queued check and restores the hint instead of
				// asking the server about an empty name.
				if (s.length() == 0)
				{
					handler.removeCallbacks(checkNameRunnable);
					note.setText(getResources().getString(R.string.signup_note1));
					note.setTextColor(Color.DKGRAY);
				}
				else if (!s.toString().equals(prevName))
				{
					// Removing before posting keeps at most one pending check in the handler
					// queue.
					handler.removeCallbacks(checkNameRunnable); 
					handler.post(checkNameRunnable);
				}
				// Recorded after every change, including an empty one. After clearing, prevName is
				// the empty string, so the next typed character counts as new and triggers a
				// check.
				prevName = new String(s.toString());
			}
		});
	}

	/**
	 * Cancels any previous check before starting a new one. Because cancel(true) keeps the older
	 * task's onPostExecute from running, a superseded result cannot overwrite the note.
	 */
	final Runnable checkNameRunnable = new Runnable()
	{
		public void run()
		{
			if (checkNameTask != null)
				checkNameTask.cancel(true);
			checkNameTask = new AsyncTask<Void, Void, Map<String, String>>()
			{
				@Override
				protected void onPreExecute()
				{
					super.onPreExecute();
					// Blanks the note while the request is in flight.
					note.setText("");
					note.setTextColor(Color.BLACK);
				}

				@Override
				protected Map<String, String> doInBackground(Void... params)
				{
					Map<String, String> result = null;
					Map<String, String> descriptor = new HashMap<String, String>();
					// The field is read when the background step runs, so the name checked is
					// whatever the field holds then, not necessarily the text that triggered the
					// check.
					descriptor.put("name", userName.getText().toString());
					try
					{
						result = ApiWrapper.requestAction("is_name_available", descriptor);
					}
					catch (Exception e)
					{
						// Any exception becomes a non-zero code with a failure description, so
						// onPostExecute shows that description in red instead of failing.
						result = new HashMap<String, String>();
						result.put("code", "11");
						result.put("descr", getString(R.string.signup_note1_failed));
					}
					return result;
				}

				@Override
				protected void onPostExecute(Map<String, String> result)
				{
					super.onPostExecute(result);
					// Expects a numeric "code" entry. Zero means the name is free, and the note
					// turns green with the typed name.
					if (Integer.parseInt(result.get("code")) == 0)
					{
						note.setText(String.format(getString(R.string.signup_note1_available), userName.getText().toString()));
						note.setTextColor(Color.argb(0xff, 0, 0x80, 0));
					}
					else
					{
						String description = result.get("descr");
						// A server description containing "Name" is replaced by the localized
						// unavailable message with the typed name. Any other description is shown
						// verbatim.
						if (description.contains("Name"))
							note.setText(String.format(getString(R.string.signup_note1_unavailable), userName.getText().toString()));
						else
							note.setText(description);
						note.setTextColor(Color.RED);
					}
					// Marks that no check is running, so the next run has nothing to cancel.
					checkNameTask = null;
				}
			};
			checkNameTask.execute();
		}
	};

	@Override
	protected void onPause()
	{
		super.onPause();
		// Cancelling here routes the task to onCancelled, which dismisses the wait dialog and
		// clears the field, so no dialog outlives the paused screen.
		if (registrationTask != null)
			registrationTask.cancel(true);
	}

	/**
	 * Sends a register request while a wait dialog is shown. Only one of onCancelled and
	 * onPostExecute runs, and either one dismisses the dialog and clears registrationTask.
	 */
	class RegistrationTask extends AsyncTask<Void, Void, Map<String, String>>
	{
		ProgressDialog waitDialog;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			waitDialog = SafeProgressDialog.show(NewLoginNameActivity.this, getString(R.string.loading), getString(R.string.wait));
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			waitDialog.dismiss();
			registrationTask = null;
		}

		@Override
		protected Map<String, String> doInBackground(Void... params)
		{
			Map<String, String> result = null;
			Map<String, String> registerDescriptor = new HashMap<String, String>();
			// The payload carries the captcha key field, the typed name, the app identifier and
			// game id from Game, and the device id.
			registerDescriptor.put("key", captchaKey);
			registerDescriptor.put("newusr", userName.getText().toString());
			registerDescriptor.put("app", Game.getInstance().getAppIdentifier());
			registerDescriptor.put("game_id", Integer.toString(Game.getInstance().getGameId()));
			registerDescriptor.put("udid", UDID.id());
			try
			{
				result = ApiWrapper.requestAction("register", registerDescriptor);
			}
			catch (Exception e)
			{
				if (Log.LOG_ENABLED)
				{
					Log.e("Failed to register");
					e.printStackTrace();
				}
				// Failure becomes a code that none of the cases below match, so the default branch
				// shows the generic signup error.
				result = new HashMap<String, String>();
				result.put("code", "11");
				result.put("descr", getString(R.string.signup_failed));
			}
			return result;
		}

		@Override
		protected void onPostExecute(Map<String, String> result)
		{
			super.onPostExecute(result);
			waitDialog.dismiss();
			registrationTask = null;

			// A null result counts as code 99, which, like any unlisted code, reaches the default
			// branch. A zero or negative code counts as success.
			int code = result == null ? 99 : Integer.parseInt(result.get("code"));
			if (code <= 0)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(NewLoginNameActivity.this);
				builder.setCancelable(false); // prevent the alert dialog from closing by back button
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// When OK is pressed, logs in with the typed name through
						// currentTcpClient. The three remaining arguments are passed as null.
						LoginTask loginTask = new LoginTask(NewLoginNameActivity.this, currentTcpClient, userName.getText().toString(), null, null, null);
						loginTask.setShowsProgressDialog();
						loginTask.execute();
					}
				}).setMessage(R.string.signup_success_message).setTitle(R.string.signup_success_title).create().show();
			}
			else
			{
				switch (code)
				{
				// Name rejected: besides the error box, the note is marked red and the field
				// refocused so the user can edit the name.
				case 26:
					String n = userName.getText().toString();
					MessageBox.show(NewLoginNameActivity.this, R.string.error, String.format(getString(R.string.signup_failed_user_name), n));
					note.setText(String.format(getString(R.string.signup_note1_unavailable), n));
					note.setTextColor(Color.RED);
					userName.requestFocus();
					break;
				case 28:
					MessageBox.show(NewLoginNameActivity.this, R.string.error, R.string.signup_failed_bad_password);
					break;
				case 29:
					MessageBox.show(NewLoginNameActivity.this, R.string.error, R.string.signup_failed_bad_captcha);
					break;
				case 30:
					MessageBox.show(NewLoginNameActivity.this, R.string.error, R.string.signup_failed_too_yong);
					break;
				default:
					MessageBox.show(NewLoginNameActivity.this, R.string.error, R.string.signup_failed);
					break;
				}
			}
		}
	}

	public void closeButtonClick(View v)
	{
		finish();
	}

	public void signupButtonClick(View v)
	{
		// Registration starts only when the field is non-empty. The soft keyboard is hidden either
		// way.
		if (quickCheck())
		{
			registrationTask = new RegistrationTask();
			registrationTask.execute();
		}
		((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);
	}

	/**
	 * Returns false, with a red note and an error box, when the name field is empty. No other
	 * validation is done here.
	 */
	private boolean quickCheck()
	{
		if (userName.getText().length() == 0)
		{
			note.setText(getResources().getString(R.string.signup_reg_username_error));
			note.setTextColor(Color.RED);
			MessageBox.show(this, R.string.error, R.string.signup_fill_all);
			return false;
		}
		else
			return true;
	}

	/**
	 * The name is read on the UI thread and passed as the task parameter, then sent as "new_login"
	 * in a change_login request.
	 */
	public void sumbitButtonClick(View v)
	{
		new AsyncTask<String, Void, Map<String, String>>()
		{
			ProgressDialog progressDialog;
			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				progressDialog = SafeProgressDialog.show(NewLoginNameActivity.this, null, getString(R.string.wait));
			}
			@Override
			protected Map<String, String> doInBackground(String... params)
			{
				Map<String, String> descriptor = new HashMap<String, String>();
				descriptor.put("new_login", params[0]);
				try
				{
					return ApiWrapper.requestAction("change_login", descriptor);
				}
				catch (Exception e)
				{
					// Returning null lets onPostExecute map the failure to code 99 and show the
					// try-again message.
					return null;
				}
			}
			@Override
			protected void onPostExecute(Map<String, String> result)
			{
				super.onPostExecute(result);
				progressDialog.dismiss();


				// A missing result or code becomes 99, which falls to the default branch. Codes 4
				// through 7 each select a specific change-login error.
				int code = result == null || result.get("code") == null ? 99 : Integer.parseInt(result.get("code"));
				switch (code)
				{
				case 0:
					// Stores the new name locally and as the API user, then shows the progress bar
					// until a login callback hides it.
					LoginActivity.saveLogin(userName.getText().toString(), NewLoginNameActivity.this);
					ApiWrapper.setUser(userName.getText().toString());
					progressBar.setVisibility(View.VISIBLE);
					login(socNetworkId, token, tokenSecret);
					break;
				case 4:
					MessageBox.show(NewLoginNameActivity.this, R.string.error, R.string.change_login_error_once_per_7);
					break;
				case 5:
					MessageBox.show(NewLoginNameActivity.this, R.string.error, R.string.change_login_error_restrictions);
					break;
				case 6:
					MessageBox.show(NewLoginNameActivity.this, R.string.error, R.string.change_login_error_not_available);
					break;
				case 7:
					MessageBox.show(NewLoginNameActivity.this, R.string.error, R.string.change_login_error_is_already_in_use);
					break;
				default:
					MessageBox.show(NewLoginNameActivity.this, R.string.error, R.string.try_again);
					break;
				}
			}
		}.execute(userName.getText().toString());
	}

	/**
	 * Returns without logging in when InternetConnection.notifyUserIfNoConnection returns true.
	 * Otherwise it starts a social login, where failure or cancellation hides the progress bar and
	 * completion also closes this screen.
	 */
	private void login(int socLoginType, String token, String secret)
	{
		if (InternetConnection.notifyUserIfNoConnection(this))
			return;
		LoginTask loginTask = new LoginTask(this, currentTcpClient, socLoginType, token, secret, new LoginTask.OnLoginListener() 
		{
			public void onLoginStarted()
			{
			}

			public void onLoginFailed()
			{
				progressBar.setVisibility(View.INVISIBLE);
			}

			public void onLoginCancelled()
			{
				progressBar.setVisibility(View.INVISIBLE);
			}

			public void onLoginComplete()
			{
				progressBar.setVisibility(View.INVISIBLE);
				finish();
			}
		});
		loginTask.execute();
	}

	/**
	 * Array adapter that renders integers as YearListCell views, reusing the recycled cell when
	 * one is given. Its position field is only stored and returned.
	 */
	private class Adapter extends ArrayAdapter<Integer> {

		int position;

		public Adapter(Context context, List<Integer> values)
		{
			super(context, R.layout.year_list_cell, values);
		}

		public int getCurrentPosition()
		{
			return position;
		}

		public void setCurrentPosition(int currentPosition)
		{
			this.position = currentPosition;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{

			YearListCell cell;
			if (convertView != null)
				cell = (YearListCell) convertView;
			else
				cell = (YearListCell) getLayoutInflater().inflate(R.layout.year_list_cell, null);
			cell.setYear(this.getItem(position));
			return cell;
		}
	}

	@Override
	public boolean isAuthorizationRequires()
	{
		return false;
	}
}
