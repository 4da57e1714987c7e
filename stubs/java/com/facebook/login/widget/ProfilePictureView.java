/*
 * Stand-in for the Facebook profile picture view (no served package), used only for its log tag by
 * com.syvavex.base.authorization.LoginActivity.
 */
package com.facebook.login.widget;

public class ProfilePictureView {
    /**
     * Only the tag: not a view here, unlike the Facebook SDK's, which is a FrameLayout.
     */
    public static final String TAG = "ProfilePictureView";
}
