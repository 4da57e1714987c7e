/*
 * Changes the account password through a separate web form endpoint rather than the API wrapper
 * used elsewhere. check() first rejects empty fields and a confirmation that does not match. A
 * background task then posts a multipart form holding the session user, the session id and both
 * passwords, and pulls a message out of the returned HTML page. Every outcome, success or failure,
 * ends as a text shown in a message box, and the activity stays open either way.
 */
package com.syvavex.base.manageaccount;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.utils.UIUtils;
import com.zenberel.utils.InputStreamUtils;
import com.zenberel.utils.Log;
import com.zenberel.utils.MessageBox;
import com.zenberel.utils.SharedHTTPClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class ChangePasswordActivity extends BaseActivity
{

    EditText oldPassword;
    EditText newPassword;
    EditText confirmNewPassword;

    @Override
    public boolean isAuthorizationRequires()
    {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password_layout);

        oldPassword = (EditText)findViewById(R.id.oldPasswordEdit);
        newPassword = (EditText)findViewById(R.id.newPasswordEdit);
        confirmNewPassword = (EditText)findViewById(R.id.confirmNewPasswordEdit);
    }

    public void sumbitButtonClick(View view)
    {
    	// No request is sent unless the local checks pass.
    	if(!check())
    		return;
    	
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>()
        {

            // Copies of the field texts, taken in onPreExecute on the UI thread so that
            // doInBackground only reads plain strings.
            String oldPass;
            String newPass;
            
            @Override
            protected String doInBackground(Void ... params)
            {
            	try {
	            	// The request is authorised with the current user and session id held by the
	            	// HTTPClient singleton.
	            	HTTPClient client = HTTPClient.getInstance();
	            	String user = client.getUser();
	            	String sid = client.getSession();
	            	HttpPost post = new HttpPost("https://secure2.games.example/exec/chg.plx");
	            	MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	            	reqEntity.addPart("partner", new StringBody("GC"));
	            	reqEntity.addPart("mode", new StringBody("psw"));
	            	reqEntity.addPart("a_usr", new StringBody(user));
	            	reqEntity.addPart("a_sid", new StringBody(sid));
	            	reqEntity.addPart("submit", new StringBody("Submit"));
	            	reqEntity.addPart("oldPassword", new StringBody(oldPass));
	            	// The new password is sent twice for the form's confirmation field; the two
	            	// entries were already compared locally.
	            	reqEntity.addPart("newPassword1", new StringBody(newPass));
	            	reqEntity.addPart("newPassword2", new StringBody(newPass));
	            	post.setEntity(reqEntity);
	            	HttpClient httpClient = SharedHTTPClient.getSharedClient();
	            	HttpResponse response = httpClient.execute(post);
	            	
	            	// Only a 2xx status is parsed; any other status is thrown and ends in the
	            	// fallback message.
	            	if(response != null &&
	            			response.getStatusLine().getStatusCode() >= 200 && 
	            			response.getStatusLine().getStatusCode() < 300)
	            	{
		            	String result = InputStreamUtils.toString(response.getEntity().getContent());
		            	// the server answers with an HTML page; the message is in the "b4" paragraph
		            	Matcher matcher = Pattern.compile("<p class=b4>\\s*?(.+)\\s*?</p>").matcher(result);
		            	// The pattern has no DOTALL flag, so the paragraph text must sit on one
		            	// line to match.
		            	if(matcher.find())
		            	{
		            		// Turns the paragraph into plain text: "<br>" or "<br/>" and "</dev>"
		            		// become newlines and any other tag is removed, so
		            		// "Done.<br/><b>OK</b>" becomes "Done.\nOK".
		            		return matcher.group(1).replaceAll("<br/?>", "\n").replaceAll("</dev>", "\n").replaceAll("<.*?>", "").trim();
		            	}
		            	else
		            	{
		            		// A page without the expected paragraph counts as a failure.
		            		throw new Exception("Cannot find message in " + result);
		            	}
	            	}
	            	else
	            	{
	            		throw new Exception("Invalid status code " + response.getStatusLine().getStatusCode());
	            	}
            	} catch(Exception ex) {
            		// Every failure is logged and replaced by the change_password5 text, so
            		// onPostExecute always receives a message.
            		Log.e("Cannot change password", ex);
            		return ChangePasswordActivity.this.getString(R.string.change_password5);
            	}
            }
            
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                // The progress dialog is kept by UIUtils and hidden again in onPostExecute.
                UIUtils.showProgressDialog(ChangePasswordActivity.this);
                oldPass = oldPassword.getText().toString();
                newPass = newPassword.getText().toString();
            }

            @Override
            protected void onPostExecute(String result)
            {
                super.onPostExecute(result);
                UIUtils.hideProgressDialog();
                // The server's message is shown without a title.
                MessageBox.show(ChangePasswordActivity.this, null,result);
            }
        };        
        task.execute();

    }
    
    /**
     * Empty fields are checked first and reported with change_password_error1; only then is a
     * mismatch between the new password and its confirmation reported with change_password_error2.
     */
    private boolean check()
    {
        if(oldPassword.getText().length() == 0 || newPassword.getText().length() == 0 || confirmNewPassword.getText().length() == 0)
        {
            MessageBox.show(ChangePasswordActivity.this, R.string.error, R.string.change_password_error1);
            return false;
        }
        if(!newPassword.getText().toString().equals(confirmNewPassword.getText().toString()))
        {
            MessageBox.show(ChangePasswordActivity.this, R.string.error, R.string.change_password_error2);
            return false;
        }
        return true;
    }
}
