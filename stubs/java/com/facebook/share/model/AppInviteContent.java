/*
 * Stand-in for the Facebook app-invite content (no served package), used by
 * com.syvavex.base.utils.Sharing.inviteFacebookFriends: it keeps the game's app link; the preview image is not shown.
 */
package com.facebook.share.model;

public class AppInviteContent {
    private final String applinkUrl;

    private AppInviteContent(String applinkUrl) {
        this.applinkUrl = applinkUrl;
    }

    public String getApplinkUrl() {
        return applinkUrl;
    }

    public static class Builder {
        private String applinkUrl;

        public Builder setApplinkUrl(String applinkUrl) {
            this.applinkUrl = applinkUrl;
            return this;
        }

        /**
         * The image is dropped here; the Facebook builder keeps it.
         */
        public Builder setPreviewImageUrl(String previewImageUrl) {
            return this;
        }

        public AppInviteContent build() {
            return new AppInviteContent(applinkUrl);
        }
    }
}
