/*
 * Stand-in for the Facebook link-share content (no served package), used by the Facebook entry of
 * com.syvavex.base.utils.Sharing (FacebookInfo.share): it keeps the game's link and the message; title and image
 * are not shown.
 */
package com.facebook.share.model;

import android.net.Uri;

public class ShareLinkContent {
    private final Uri contentUrl;
    private final String contentDescription;

    private ShareLinkContent(Uri contentUrl, String contentDescription) {
        this.contentUrl = contentUrl;
        this.contentDescription = contentDescription;
    }

    public Uri getContentUrl() {
        return contentUrl;
    }

    public String getContentDescription() {
        return contentDescription;
    }

    public static class Builder {
        private Uri contentUrl;
        private String contentDescription;

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public Builder setContentTitle(String contentTitle) {
            return this;
        }

        public Builder setContentDescription(String contentDescription) {
            this.contentDescription = contentDescription;
            return this;
        }

        public Builder setImageUrl(Uri imageUrl) {
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(contentUrl, contentDescription);
        }
    }
}
