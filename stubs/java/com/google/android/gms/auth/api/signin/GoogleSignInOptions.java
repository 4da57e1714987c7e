/*
 * Stand-in for the Google sign-in options (the GMS library has no served package), used by
 * com.syvavex.base.authorization.LoginActivity. The stand-in provider screen (SignInStandInActivity) always hands
 * back an id token, so the options carry nothing.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    private GoogleSignInOptions() {
    }

    public static class Builder {
        public Builder(GoogleSignInOptions options) {
        }

        /**
         * The id is ignored here; the GMS builder keeps it.
         */
        public Builder requestIdToken(String serverClientId) {
            return this;
        }

        public Builder requestEmail() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
