/*
 * Stand-in for the Google sign-in client (the GMS library has no served package), used by
 * com.syvavex.base.authorization.LoginActivity: its sign-in intent opens the stand-in provider screen
 * SignInStandInActivity.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

public class GoogleSignInClient {
    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    public Intent getSignInIntent() {
        return new Intent(context, SignInStandInActivity.class);
    }
}
