/*
 * Stand-in for the Google Play services ApiException (the GMS library has no served package), used by
 * com.syvavex.base.authorization.LoginActivity: the failure of a Google sign-in, with its status code.
 */
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final int statusCode;

    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
