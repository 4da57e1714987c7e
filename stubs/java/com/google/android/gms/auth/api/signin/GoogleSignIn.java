/*
 * Stand-in for the Google sign-in entry point (the GMS library has no served package; sign-in is a service), used
 * by com.syvavex.base.authorization.LoginActivity: the client opens SignInStandInActivity, and the account is read
 * back from that screen's result.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    /** Status code of a sign-in the user left without choosing an account. */
    public static final int SIGN_IN_CANCELLED = 12501;

    /**
     * The options are ignored here; the GMS client requests what they name.
     */
    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String idToken = data == null ? null : data.getStringExtra(SignInStandInActivity.EXTRA_ID_TOKEN);
        if (idToken == null) {
            return new Task<GoogleSignInAccount>(null, new ApiException(SIGN_IN_CANCELLED, "sign-in cancelled"));
        }
        return new Task<GoogleSignInAccount>(new GoogleSignInAccount(idToken), null);
    }
}
