/*
 * Lets a user request password recovery by entering a login and an email. recoverPassword checks
 * both fields, shows a progress dialog and sends them to the lost-password endpoint on a
 * background task, reading an integer code from the JSON reply. That code picks the outcome on the
 * main thread: a success dialog that closes the screen, a wrong-user-or-email message, or a
 * generic failure message. A contact link leads to ContactUsActivity.
 */
package com.syvavex.base.authorization;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.support.ContactUsActivity;
import com.zenberel.utils.InputStreamUtils;
import com.zenberel.utils.MessageBox;
import com.zenberel.utils.SafeProgressDialog;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONObject;

public class ResetPasswordActivity extends BaseActivity {
	private EditText loginEdit;
	private EditText emailEdit;
	private TextView contactusView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_password_activity);
		
		loginEdit = (EditText)findViewById(R.id.loginEdit);
		emailEdit = (EditText)findViewById(R.id.emailEdit);
		
		contactusView = (TextView)findViewById(R.id.contactusView);
		// The anchor makes the second string look like a link; no movement method is set, so taps
		// reach the view's click listener, which opens ContactUsActivity.
		Spanned styledText = Html.fromHtml(
			String.format(
				"%s <a href=\"about:blank\">%s</a>",
				getString(R.string.recover_password_contactus_hint),
				getString(R.string.recover_password_contactus)));
		contactusView.setText(styledText);
		contactusView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				Intent intent = new Intent(ResetPasswordActivity.this, ContactUsActivity.class);
				startActivity(intent);
			}});
	}
	
	public void recoverPassword(View btn) {
		// Both inputs are trimmed, so entries made only of whitespace count as empty and trigger
		// the fill-all-fields message.
		final String user = loginEdit.getText().toString().trim();
		final String email = emailEdit.getText().toString().trim();

		if (TextUtils.isEmpty(user) || TextUtils.isEmpty(email))
			MessageBox.show(this, R.string.error, R.string.recover_password_fill_all_fields);
		else {

			// Held in a final local so the task can dismiss it in onPostExecute.
			final Dialog progressDialog = SafeProgressDialog.show(this,
				getString(R.string.loading), getString(R.string.wait));

			AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>(){

				@Override
				protected Integer doInBackground(Void... params) {
					try {
						// Both values are URL-encoded into the query string, and connect and read
						// timeouts of 20 and 40 seconds bound the wait.
						URL url = new URL(String.format(
							"https://a1.server.example/cgi-bin/lostpwd.plx?usr=%s&email=%s&json=1",
							URLEncoder.encode(user), URLEncoder.encode(email)));
						URLConnection connection = url.openConnection();
						connection.setConnectTimeout(20000);
						connection.setReadTimeout(40000);
						String response = InputStreamUtils.toString(connection.getInputStream());
						JSONObject json = new JSONObject(response);
						// A reply without an integer code throws, like any network or parse error,
						// and the catch turns it into -1.
						return json.getInt("code");
					} catch (Exception e) {
						return -1;
					}
				}
				
				@Override
				protected void onPostExecute(Integer result) {
					super.onPostExecute(result);
					if (progressDialog.isShowing())
						progressDialog.dismiss();
					
					// Example: code 0 shows a title made of the restored-title text plus the login
					// and a message ending with the email; 101 shows the wrong-user-or-email
					// error; -1 and every other code fall to the default message.
					switch (result) {
					case 0:
						AlertDialog.Builder builder = new AlertDialog.Builder(ResetPasswordActivity.this);
						builder.setTitle(String.format(
							"%s %s",
							getString(R.string.recover_password_restored_title),
							user));
						builder.setMessage(String.format(
							"%s %s",
							getString(R.string.recover_password_restored_message),
							email));
						builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,	int which) {
								// Closes this screen once the success dialog is acknowledged.
								ResetPasswordActivity.this.finish();
							}
						});
						builder.show();
						break;
						
					case 101:
						MessageBox.show(
							ResetPasswordActivity.this,
							R.string.error,
							R.string.recover_wrong_user_or_email);
						break;
					
					default:
						MessageBox.show(
							ResetPasswordActivity.this,
							R.string.error,
							R.string.recover_password_not_restored);
						break;
					}
				}
			};

			task.execute();
		}
	}

	@Override
	public boolean isAuthorizationRequires() {
		return false;
	}
}
