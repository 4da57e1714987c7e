/*
 * Lets the user edit their first and last name. onCreate fills both fields from the
 * "EXTRA_FIRSTNAME" and "EXTRA_LASTNAME" extras, and submit sends them through the "change_name"
 * action on a background task. Code 0 returns RESULT_OK with a refresh flag and closes the
 * activity, code 10 reports an invalid name, and any other outcome asks the user to try again.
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
import com.syvavex.base.httpserver.ApiWrapper;
import com.zenberel.utils.MessageBox;
import com.zenberel.utils.SafeProgressDialog;

import java.util.HashMap;
import java.util.Map;

public class ChangeNameActivity extends BaseActivity
{
    EditText firstName;
    EditText lastName;
    
    @Override
    public boolean isAuthorizationRequires()
    {
        return true;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_name_layout);
        
        firstName = (EditText)findViewById(R.id.firstNameEdit);
        lastName = (EditText)findViewById(R.id.lastNameEdit);
        
        // getExtras() is used directly, so the starting intent must carry an extras bundle.
        Bundle bundle = getIntent().getExtras();
        firstName.setText(bundle.getString("EXTRA_FIRSTNAME"));
        lastName.setText(bundle.getString("EXTRA_LASTNAME"));
    }
    
    public void sumbitButtonClick(View view)
    {
        AsyncTask<Void, Void, Map<String, String>> task = new AsyncTask<Void, Void, Map<String, String>>()
        {
            ProgressDialog d;
            
            @Override
            protected Map<String, String> doInBackground(Void ... params)
            {
                // Both names are sent as entered, with no local checks; the server reports a
                // rejected name as code 10.
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("firstname", firstName.getText().toString());
                parameters.put("lastname", lastName.getText().toString());
                try
                {
                    return ApiWrapper.requestAction("change_name", parameters);
                }
                catch (Exception e)
                {
                    // Any failure becomes null and ends in the retry message.
                    return null;
                }
            }
            
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                d = SafeProgressDialog.show(ChangeNameActivity.this, "Updating", "Please wait");
            }
            
            @Override
            protected void onPostExecute(Map<String, String> result)
            {
                super.onPostExecute(result);
                d.dismiss();
                // A null result or a missing "code" becomes 99, which the default branch handles.
                int code = (result != null && result.get("code") != null?Integer.parseInt(result.get("code")): 99);
                switch (code)
                {
                case 0:
                    // The refresh flag tells the caller to reload the account screen after this
                    // activity closes.
                    Intent intent = new Intent(ChangeNameActivity.this, ManageAccountActivity.class);
                    intent.putExtra("EXTRA_ACTIVITY_REFRESH", true);
                    setResult(RESULT_OK, intent);
                    ChangeNameActivity.this.finish();
                    break;
                case 10:
                    MessageBox.show(ChangeNameActivity.this, R.string.error, R.string.change_name_error_invalid);
                    break;
                default:
                    MessageBox.show(ChangeNameActivity.this, R.string.error, R.string.try_again);
                }
                
            }
        };
        
        task.execute();
        
    }
    
}
