/*
 * Stand-in for the Google account chooser screen (sign-in is a service that is not rebuilt), opened by
 * GoogleSignInClient.getSignInIntent() for com.syvavex.base.authorization.LoginActivity. The user types an account
 * name and presses "Sign in"; the screen hands back the id token "google:<name>" under EXTRA_ID_TOKEN.
 * Back leaves it cancelled, with no data. Declared in the app's manifest.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class SignInStandInActivity extends Activity {
    public static final String EXTRA_ID_TOKEN = "idToken";

    private EditText nameEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        nameEdit = new EditText(this);
        nameEdit.setHint("Account name");
        layout.addView(nameEdit);
        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameEdit.getText().toString().trim();
                if (name.length() > 0) {
                    setResult(RESULT_OK, new Intent().putExtra(EXTRA_ID_TOKEN, "google:" + name));
                    finish();
                }
            }
        });
        layout.addView(signIn);
        setContentView(layout);
    }
}
