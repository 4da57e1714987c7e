/*
 * Stand-in for the Facebook app-invite dialog (no served package; Facebook is a service that is not rebuilt), used
 * by com.syvavex.base.utils.Sharing.inviteFacebookFriends. It shows nothing: it records the last content shown.
 */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {
    private static AppInviteContent lastShown;

    public static boolean canShow() {
        // Always true here; in the Facebook SDK it depends on the device.
        return true;
    }

    public static synchronized void show(Activity activity, AppInviteContent content) {
        lastShown = content;
    }

    /** The content of the last invite shown, or null. */
    public static synchronized AppInviteContent getLastShown() {
        return lastShown;
    }
}
