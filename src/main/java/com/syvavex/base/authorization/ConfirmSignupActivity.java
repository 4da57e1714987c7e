/*
 * Lets a logged-in user confirm an email signup by entering a code and a password; the username is
 * shown read-only from HTTPClient. Submit checks that both fields are non-empty, then an AsyncTask
 * sends them to the "confirm_email" action through ApiWrapper while a progress dialog is shown.
 * The "code" field of the reply decides the outcome. Code 0 opens a success dialog whose OK button
 * starts a LoginTask with the credentials stored in HTTPClient, and any other code maps to a fixed
 * error message.
 */
package com.syvavex.base.authorization;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.httpserver.HTTPClient;
import com.zenberel.utils.MessageBox;
import com.zenberel.utils.SafeProgressDialog;

import java.util.HashMap;
import java.util.Map;

public class ConfirmSignupActivity extends BaseActivity {

    private EditText codeEdit;
    private EditText usernameEdit;

    private EditText passEdit;
    private String username;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirm_signup_layout);
        findViews(); 
        // Read once at creation, so a later change of user in HTTPClient is not reflected on this
        // screen.
        username = HTTPClient.getInstance().getUser();
        usernameEdit.setText(username);
        usernameEdit.setEnabled(false);
    }


    @Override
    public boolean isAuthorizationRequires() {
        return true;
    }

    private void findViews() {
        codeEdit = (EditText) findViewById(R.id.codeEdit);
        passEdit = (EditText) findViewById(R.id.passEdit);
        usernameEdit = (EditText) findViewById(R.id.usernameEdit);
       
    }

    public void cancelButtonClick(View v){
        finish(); 
    }
    public void submitButtonClick(View v) {
        // Only emptiness is checked, so whitespace-only input is still sent to the server.
        if (codeEdit.getText().toString().length()==0 || passEdit.getText().toString().length()==0) {
            MessageBox.show(ConfirmSignupActivity.this, R.string.error, R.string.vip_signup_validation);
        } else {
            new AsyncTask<Void, Void, Map<String, String>>() {

                private ProgressDialog dialog;
                private String message;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Shown on the UI thread before the background work starts, and dismissed
                    // first thing in onPostExecute.
                    dialog = SafeProgressDialog.show(ConfirmSignupActivity.this, getString(R.string.wait), null);
                }

                @Override
                protected Map<String, String> doInBackground(Void... unused) {
                    Map<String, String> params = new HashMap<String, String>();
                    // The server expects the password under "password" and the confirmation code
                    // under "num".
                    params.put("password", passEdit.getText().toString());
                    params.put("num", codeEdit.getText().toString());

                    // Stays null when the request throws; the exception text saved in message is
                    // never shown, because the error branches use fixed strings.
                    Map<String, String> result = null;
                    try {
                        result = ApiWrapper.requestAction("confirm_email", params);
                    } catch (Exception e) {
                        message = e.getMessage();
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(Map<String, String> result) {
                    super.onPostExecute(result);
                    dialog.dismiss();

                    //err codes
                    int errCode = 99;
                    // errCode stays 99 when there is no result or no "code" entry, so both cases
                    // reach the default "try again" branch; a non-numeric code throws
                    // NumberFormatException on the UI thread.
                    if (result != null && result.get("code") != null) {
                        errCode = Integer.parseInt(result.get("code"));
                    }
                    if (errCode == 0) {
                        message = getString(R.string.confirm_signup_complete);

                        AlertDialog.Builder builder = new AlertDialog.Builder(ConfirmSignupActivity.this);
                        // Not cancelable, so the user must press OK, which is what triggers the
                        // login.
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // login user
                                HTTPClient httpClient = HTTPClient.getInstance();
                                // Logs in with the user, password and session held by HTTPClient,
                                // not with the password typed here; currentTcpClient is inherited
                                // from BaseActivity.
                                LoginTask loginTask = new LoginTask(ConfirmSignupActivity.this, currentTcpClient, httpClient.getUser(), httpClient.getPassword(), httpClient.getSession(), null);
                                loginTask.setShowsProgressDialog();
                                loginTask.execute();
                            }
                        }).setMessage(message).setTitle(R.string.success).create().show();
                    } else {
                        // 18 means a wrong confirmation code; 19 and 20 both show the
                        // wrong-credentials message; any other value, 99 included, asks the user
                        // to try again.
                        switch (errCode) {
                            case 18:
                                MessageBox.show(ConfirmSignupActivity.this, R.string.error, R.string.confirm_email_error_wrong_code);
                                break;
                            case 19:
                                MessageBox.show(ConfirmSignupActivity.this, R.string.error, R.string.confirm_email_error_wrong_auth);
                                break;
                            case 20:
                                MessageBox.show(ConfirmSignupActivity.this, R.string.error, R.string.confirm_email_error_wrong_auth);
                                break;
                            default:
                                MessageBox.show(ConfirmSignupActivity.this, R.string.error, R.string.try_again);
                                break;
                        }
                    }
                }
            }.execute();
        }

    }


}
