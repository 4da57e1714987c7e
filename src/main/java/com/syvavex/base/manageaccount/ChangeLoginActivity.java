/*
 * Lets the user change their login name. onCreate fills the field from the "EXTRA_LOGIN" extra,
 * and submit sends the text through the "change_login" action on a background task. The result
 * code chooses the outcome: success stores the new login and returns RESULT_OK with a refresh
 * flag, codes 4 to 7 show a specific refusal, and anything else shows a retry message.
 */
package com.syvavex.base.manageaccount;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.authorization.LoginActivity;
import com.syvavex.base.httpserver.ApiWrapper;
import com.zenberel.utils.MessageBox;
import com.zenberel.utils.SafeProgressDialog;

import java.util.HashMap;
import java.util.Map;

public class ChangeLoginActivity extends BaseActivity
{
    EditText loginEdit;
    
    @Override
    public boolean isAuthorizationRequires()
    {
        return true;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_login_layout);
        
        loginEdit = (EditText)findViewById(R.id.loginEdit);
        // getExtras() is used directly, so the starting intent must carry an extras bundle.
        String login = getIntent().getExtras().getString("EXTRA_LOGIN");
        loginEdit.setText(login);
    }
    
    public void sumbitButtonClick(View view)
    {
        // The text is read on the UI thread when execute is called and arrives as params[0], so
        // the background work never touches the view.
        AsyncTask<String, Void, Map<String, String>> task = new AsyncTask<String, Void, Map<String, String>>()
        {
            ProgressDialog d;
            
            @Override
            protected Map<String, String> doInBackground(String ... params)
            {
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("new_login", params[0]);
                try
                {
                    return ApiWrapper.requestAction("change_login", parameters);
                }
                catch (Exception e)
                {
                    return null;
                }
            }
            
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                d = SafeProgressDialog.show(ChangeLoginActivity.this, null, getString(R.string.wait));
            }
            
            @Override
            protected void onPostExecute(Map<String, String> result)
            {
                super.onPostExecute(result);
                d.dismiss();
                                
                // A null result or a missing "code" becomes 99, which falls to the default retry
                // message.
                int code = (result != null && result.get("code") != null?Integer.parseInt(result.get("code")): 99);
                
                switch (code)
                {
                case 0:
                	// Both the API wrapper's user and the saved login are updated, so they match
                	// the new name.
                	ApiWrapper.setUser(loginEdit.getText().toString());
                	LoginActivity.saveLogin(loginEdit.getText().toString(), ChangeLoginActivity.this);
                    Intent intent = new Intent(ChangeLoginActivity.this, ManageAccountActivity.class);
                    intent.putExtra("EXTRA_ACTIVITY_REFRESH", true);
                    setResult(RESULT_OK, intent);
                    ChangeLoginActivity.this.finish();
                    break;
                // Each of codes 4 to 7 has its own refusal message; every other non-zero code
                // shows the generic retry text.
                case 4:
                    MessageBox.show(ChangeLoginActivity.this, R.string.error, R.string.change_login_error_once_per_7);
                    break;
                case 5:
                    MessageBox.show(ChangeLoginActivity.this, R.string.error,R.string.change_login_error_restrictions);
                    break;
                case 6:
                    MessageBox.show(ChangeLoginActivity.this, R.string.error,R.string.change_login_error_not_available);
                    break;
                case 7:
                    MessageBox.show(ChangeLoginActivity.this, R.string.error,R.string.change_login_error_is_already_in_use);
                    break;
                default:
                    MessageBox.show(ChangeLoginActivity.this, R.string.error,R.string.try_again);
                }
                
            }
        };
        
        task.execute(loginEdit.getText().toString());
    }
}
