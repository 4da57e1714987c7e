/*
 * Stand-in for the Facebook share dialog (no served package; Facebook is a service that is not rebuilt), used by
 * the Facebook entry of com.syvavex.base.utils.Sharing (FacebookInfo.share). It shows nothing: it records the last
 * content shown.
 */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    private static ShareLinkContent lastShown;

    public ShareDialog(Activity activity) {
    }

    public void show(ShareLinkContent content) {
        synchronized (ShareDialog.class) {
            lastShown = content;
        }
    }

    /** The content of the last share shown, or null. */
    public static synchronized ShareLinkContent getLastShown() {
        return lastShown;
    }
}
