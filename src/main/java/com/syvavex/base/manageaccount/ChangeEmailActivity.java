/*
 * Sends a new e-mail address to the server with action "change_email", with the field prefilled
 * from the EXTRA_EMAIL intent extra. The submit click runs a background task, and its result code
 * decides between returning to the caller with a refresh flag and showing an error.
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

public class ChangeEmailActivity extends BaseActivity {
    EditText emailEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_email_layout);
        emailEdit = (EditText) findViewById(R.id.emailEdit);
        // The extras bundle is read without a null check, so the launching intent must carry
        // extras.
        Bundle bundle = getIntent().getExtras();
        emailEdit.setText(bundle.getString("EXTRA_EMAIL"));
    }

    public void sumbitButtonClick(View view) {
        new AsyncTask<Void, Void, Map<String, String>>() {
            ProgressDialog d;
            @Override
            protected Map<String, String> doInBackground(Void... voids) {
                Map<String, String> params = new HashMap<String, String>();
                // The field's text is sent as typed, with no local format check; the server's code
                // 16 reports a rejected address.
                params.put("new_email", emailEdit.getText().toString());
                try {
                    return ApiWrapper.requestAction("change_email", params);
                } catch (Exception ex) {
                    return null;
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                d = SafeProgressDialog.show(ChangeEmailActivity.this, null, getString(R.string.wait));
            }
            @Override
            protected void onPostExecute(Map<String, String> results) {
                super.onPostExecute(results);
                d.dismiss();

                // 99 stands for no response or no "code" key and leads to the try-again message.
                int code = 99;
                if (results != null && results.get("code") != null)
                    code = Integer.parseInt(results.get("code"));
                switch (code) {
                    case 0:
                        // On success the activity returns RESULT_OK with EXTRA_ACTIVITY_REFRESH
                        // set to true and closes.
                        Intent intent = new Intent(ChangeEmailActivity.this, ManageAccountActivity.class);
                        intent.putExtra("EXTRA_ACTIVITY_REFRESH", true);
                        setResult(RESULT_OK, intent);
                        finish();
                        break;
                    case 16:
                        MessageBox.show(ChangeEmailActivity.this, R.string.error, R.string.change_email_error_wrong_email);
                        break;
                    default:
                        MessageBox.show(ChangeEmailActivity.this, R.string.error, R.string.try_again);
                        break;
                }
            }
        }.execute();
    }

    /**
     * Overrides the base activity's check with a constant true.
     */
    @Override
    public boolean isAuthorizationRequires() {
        return true;
    }
}
