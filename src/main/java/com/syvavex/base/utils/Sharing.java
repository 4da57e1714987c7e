/*
 * Builds a message about a finished game and lets the user send it through a dialog listing the
 * apps that accept plain-text sends. createSharingObject produces the SharingObject.
 * shareGameResults asks the package manager for matching activities and wraps each one in an
 * AppInfo, or in a FacebookInfo for com.facebook.katana; the dialog's click handler then calls
 * share on the picked entry. AppInfo sends an ACTION_SEND intent aimed at its own package, while
 * FacebookInfo opens the Facebook SDK share dialog using the link and image from
 * FacebookShortLink. inviteFacebookFriends uses the same lookup to show an app-invite dialog.
 */
package com.syvavex.base.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;
import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Game;
import com.syvavex.base.R;
import com.syvavex.base.game.model.BaseGameState;
import com.zenberel.utils.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Utility class that adds shareability to the app (including request to share results of last game etc.)
 */
public class Sharing {

    /**
     * The message is the share_won_game text, the game name, the share_won_game_vs text, the
     * opponent's name and the score, joined here with no separators. The opponent is the player of
     * the reverse of getMyColor.
     */
    public static SharingObject createSharingObject(BaseGameState baseGameState) {
        String MessagePrefix = BaseApplication.getInstance().getString(R.string.share_won_game);
        String MessageSuffix = BaseApplication.getInstance().getString(R.string.game_name);
        String AndText = BaseApplication.getInstance().getString(R.string.share_won_game_vs);
        String opponentName = baseGameState.getPlayer(baseGameState.getMyColor().reverse()).getName();
        // The own score comes first: own 7 and opponent 4 give "(7 - 4)". Locale.US keeps the
        // digits ASCII whatever the device locale is.
        String score = String.format(Locale.US, "(%d - %d)", baseGameState.getScore(baseGameState.getMyColor()), baseGameState.getScore(baseGameState.getMyColor().reverse()));
        String message = MessagePrefix + MessageSuffix + AndText + opponentName + score;
        // The link is the store details page for this app's own package id.
        String url = "http://play.google.com/store/apps/details?id=" + BaseApplication.getInstance().getPackageName();
        return new SharingObject(message, url);
    }

    /**
     * Shares last game results using context
     */
    public static void shareGameResults(SharingObject sharingObj) {
        // A null sharing object fails at once, before any dialog is built.
        if (sharingObj == null) {
            throw new NullPointerException("Attempted to share game results without sharing object");
        }
        // The dialog needs an activity context, so with no current activity the call returns
        // quietly.
        BaseActivity context = BaseActivity.getCurrentActivity();
        if(context == null) return;

        // Collect all activities that can perform an intent for sharing text
        final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        // Flags 0 applies no extra filtering; the result is every activity that declares it
        // accepts a text/plain ACTION_SEND.
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(sharingIntent, 0);
        final List<AppInfo> sharingApps;
        if (!activities.isEmpty()) {
            ArrayList<AppInfo> shareToApps = new ArrayList<>();
            for (ResolveInfo activityInfo : activities) {
                // Entries from com.facebook.katana become FacebookInfo, so picking them goes
                // through the SDK share dialog instead of the plain intent.
                if (TextUtils.equals(activityInfo.activityInfo.packageName, "com.facebook.katana")) {
                    shareToApps.add(new FacebookInfo(activityInfo, sharingObj));
                } else {
                    shareToApps.add(new AppInfo(activityInfo, sharingObj));
                }
            }
            sharingApps = shareToApps;
        } else {
            // When no app can take the send, no dialog is shown and the user gets no feedback.
            return;
        }

        // Create a list of labels and icons for those activities and let user pick one
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.share_button_title));
        // The adapter and the click listener both index the same sharingApps list, so row n shows
        // and shares the same AppInfo.
        builder.setAdapter(new ArrayAdapter<AppInfo>(context, R.layout.list_item_icon_label, sharingApps) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled row views are reused, and a row is inflated only when none is passed
                // in.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_icon_label, parent, false);
                }
                ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
                TextView label = (TextView) convertView.findViewById(R.id.label);
                AppInfo info = sharingApps.get(position);
                icon.setImageDrawable(info.appIcon);
                label.setText(info.appName);
                return convertView;
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Share with the picked app
                sharingApps.get(item).share();
            }
        }
        );
        // Cancelable lets the user dismiss the dialog without sharing.
        builder.setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Each constant holds a link and a preview image for one game, and its gameId is matched
     * against Game.getGameId().
     */
    public enum FacebookShortLink {
        DOMINOES(6, "https://fb.me/DOMINOES_APP_LINK_ID", "http://www.gamesite.example/images/facebook/dominoes/1200x627.png"),
        BACKGAMMON(5, "https://fb.me/BACKGAMMON_APP_LINK_ID", "http://www.gamesite.example/images/facebook/backgammon/1200x627.png"),
        CRIBBAGE(4, "https://fb.me/CRIBBAGE_APP_LINK_ID", "http://www.gamesite.example/images/facebook/cribbage/1200x627.png"),
        GINRUMMY(3, "https://fb.me/GINRUMMY_APP_LINK_ID", "http://www.gamesite.example/images/facebook/ginrummy/1200x627.png");


        public final int gameId;
        public final String link;
        public final String iconUrl;

        private FacebookShortLink(int gameId, String link, String iconUrl) {
            this.gameId = gameId;
            this.link = link;
            this.iconUrl = iconUrl;
        }

        /**
         * A linear scan over values(). An id with no constant throws RuntimeException instead of
         * returning null, so both callers wrap this call in try/catch.
         */
        public static FacebookShortLink getForGame(Game game) {
            for (int i = 0; i < FacebookShortLink.values().length; i++) {
                FacebookShortLink item = FacebookShortLink.values()[i];
                if (item.gameId == game.getGameId()) {
                    return item;
                }
            }
            throw new RuntimeException("Cannot find facebook link for game " + game.getGameId());
        }
    }

    /**
     * Does nothing when there is no current activity or when AppInviteDialog.canShow() returns
     * false.
     */
    public static void inviteFacebookFriends() {
        BaseActivity context = BaseActivity.getCurrentActivity();
        if(context == null) return;

        // The SDK is started lazily with the application context on first use, here and in
        // FacebookInfo.share.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(context.getApplicationContext());
        }
        if (AppInviteDialog.canShow()) {
            try {
                // newInstance needs an accessible no-argument constructor. Its checked exceptions
                // and a failed getForGame are rethrown inside a RuntimeException, whereas
                // FacebookInfo.share only logs such failures.
                Game game = BaseApplication.getInstance().getGameClass().newInstance();
                FacebookShortLink shortLink = FacebookShortLink.getForGame(game);

                AppInviteContent content = new AppInviteContent.Builder()
                        .setApplinkUrl(shortLink.link)
                        .setPreviewImageUrl(shortLink.iconUrl)
                        .build();

                AppInviteDialog.show(context, content);
            } catch (Exception ex) {
                throw new RuntimeException("Cannot invite facebook friends", ex);
            }
        }
    }


    /**
     * Holds the text and the link; AppInfo and FacebookInfo read both private fields directly,
     * which the outer class allows.
     */
    public static class SharingObject implements Serializable {
        private String message;
        private String url;

        public SharingObject(String message, String url) {
            this.message = message;
            this.url = url;
        }
    }

    private static class AppInfo {
        protected String appName;
        protected Drawable appIcon;
        protected SharingObject sharingObject;
        protected Intent intent;

        /**
         * The label and icon come from the application's package manager, not from the current
         * activity's.
         */
        public AppInfo(ResolveInfo info, SharingObject sharingObject) {
            this.appName = info.activityInfo.loadLabel(BaseApplication.getInstance().getPackageManager()).toString();
            this.appIcon = info.activityInfo.loadIcon(BaseApplication.getInstance().getPackageManager());
            this.sharingObject = sharingObject;

            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            // The sent text is the message, a newline and then the url.
            sharingIntent.putExtra(Intent.EXTRA_TEXT, this.sharingObject.message + "\n" + this.sharingObject.url);
            // Setting the package sends the intent straight to the chosen app instead of opening
            // another system chooser.
            sharingIntent.setPackage(info.activityInfo.packageName);
            this.intent = sharingIntent;
        }

        /**
         * Uses whichever activity is current at click time, which may differ from the one that
         * built the dialog, and returns quietly if there is none.
         */
        public void share() {
            BaseActivity context = BaseActivity.getCurrentActivity();
            if(context == null) return;
            context.startActivity(this.intent);
        }
    }

    private static class FacebookInfo extends AppInfo {

        public FacebookInfo(ResolveInfo info, SharingObject sharingObject) {
            super(info, sharingObject);
        }

        /**
         * Does not use the prepared intent or sharingObject.url. The content URL is the game's
         * short link, and the message becomes the description.
         */
        @Override
        public void share() {
            BaseActivity context = BaseActivity.getCurrentActivity();
            if(context == null) return;

            try {
                if (!FacebookSdk.isInitialized()) {
                    FacebookSdk.sdkInitialize(context.getApplicationContext());
                }
                Game game = BaseApplication.getInstance().getGameClass().newInstance();
                FacebookShortLink shortLink = FacebookShortLink.getForGame(game);

                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(shortLink.link))
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentDescription(sharingObject.message)
                        .setImageUrl(Uri.parse(shortLink.iconUrl))
                        .build();
                new ShareDialog(context).show(content);
            } catch (Exception e) {
                // Any failure, a missing short link included, is only logged, so the user sees
                // nothing happen.
                Log.e("Failed to share to facebook", e);
            }
        }
    }
}
