/*
 * Stand-in for the Google sign-in account (the GMS library has no served package), used by
 * com.syvavex.base.authorization.LoginActivity, which reads only the id token.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String idToken;

    GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}
