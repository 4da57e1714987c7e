/*
 * Stand-in for the Facebook SDK entry point (no served package; Facebook sharing is a service), used by
 * com.syvavex.base.utils.Sharing before it opens the invite or share dialog.
 */
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    private static boolean initialized;

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static synchronized void sdkInitialize(Context applicationContext) {
        // The context is not read here, unlike the Facebook SDK, which sets itself up from it.
        initialized = true;
    }
}
