/*
 * Loads and serves avatar bitmaps held in static arrays. initAvatars must run once before
 * getAvatar: it slices sprite sheets from assets into one bitmap per index and loads four man and
 * four woman bot icons from drawables. Indices 1 to 29 are served from those arrays. For any other
 * index, setAvatar downloads the current user's image in the background.
 */
package com.syvavex.base.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.httpserver.HTTPClient;
import com.zenberel.utils.SharedHTTPClient;

import java.util.Locale;

public class Avatar {
    public static final String BG_BASE_SERVER_GET_AVATAR = "http://www.boardgames.example/cgi-bin/get_avatar.plx";

    /**
     * Each sprite sheet is sliced into this many tiles; index 0 is sliced too, but getAvatar
     * rejects it.
     */
    static final int avatarCount = 30;
    private static final int avatarBotCount = 4;

    private static final String ALL_AVATAR_IMG_SMALL = "faces_x20.png";
    private static final String ALL_AVATAR_IMG_MEDIUM = "faces_x30.png";

    private static boolean initialized;
    private static Bitmap[] avatarsSmall = new Bitmap[avatarCount];
    private static Bitmap[] avatarsMedium = new Bitmap[avatarCount];
    private static Bitmap[] avatarsBotMan = new Bitmap[avatarBotCount];
    private static Bitmap[] avatarsBotWoman = new Bitmap[avatarBotCount];

    public static void initAvatars(Context ctx) {
        //Do nothing if already initialized
        if(initialized)
            return;

        //Init avatars
        try {
            Bitmap all = BitmapFactory.decodeStream(ctx.getAssets().open(ALL_AVATAR_IMG_MEDIUM));
            // The array slot uses i before the post-increment in the argument, so tile i starts at
            // x = 31 * i; for example, tile 2 covers columns 62 to 92.
            for(int i = 0; i < avatarCount;)
                avatarsMedium[i] = getIcon(all, 31 * i++, 31);

            // At 160 dpi or lower the 20px sheet is used; otherwise the small avatars are cut from
            // the 31px sheet.
            if(BaseApplication.getInstance().getResources().getDisplayMetrics().densityDpi <= 160) {
                Bitmap allLo = BitmapFactory.decodeStream(ctx.getAssets().open(ALL_AVATAR_IMG_SMALL));
                for(int i = 0; i < avatarCount;)
                    avatarsSmall[i] = getIcon(allLo, 20 * i++, 20);
            } else {
                Bitmap allLo = BitmapFactory.decodeStream(ctx.getAssets().open(ALL_AVATAR_IMG_MEDIUM));
                for(int i = 0; i < avatarCount;) {
                    //Medium images are marked as high density so they scale down to small size
                    avatarsSmall[i] = getIcon(allLo, 31 * i++, 31);
                    // i was already incremented on the line above, so i - 1 is the slot that was
                    // just filled.
                    avatarsSmall[i - 1].setDensity(DisplayMetrics.DENSITY_HIGH);
                }
            }

            for(int i = 0; i < avatarBotCount; i++) {
                // Looks up man1_small to man4_small and wom1_small to wom4_small by resource name.
                final int icon_m = ctx.getResources().getIdentifier(String.format(Locale.ENGLISH, "man%1$d_small", i + 1), "drawable", ctx.getPackageName());
                final int icon_wo = ctx.getResources().getIdentifier(String.format(Locale.ENGLISH, "wom%1$d_small", i + 1), "drawable", ctx.getPackageName());
                avatarsBotMan[i] = BitmapFactory.decodeResource(ctx.getResources(), icon_m);
                avatarsBotWoman[i] = BitmapFactory.decodeResource(ctx.getResources(), icon_wo);
            }
        } catch(Exception e) {
            // initialized stays false on any failure, so a later call retries the whole load.
            throw new RuntimeException("Cannot init avatars");
        }

        initialized = true;
    }

    /**
     * Copies a vertical strip size pixels wide, starting at column pos and spanning the sheet's
     * full height, into a new ARGB_8888 bitmap marked as 160 dpi.
     */
    private static Bitmap getIcon(Bitmap all, int pos, int size) {
        int[] pixels = new int[size * all.getHeight()];
        all.getPixels(pixels, 0, size, pos, 0, size, all.getHeight());
        Bitmap ava = Bitmap.createBitmap(size, all.getHeight(), Bitmap.Config.ARGB_8888);
        ava.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        ava.setPixels(pixels, 0, size, 0, 0, size, all.getHeight());
        return ava;
    }

    public static Bitmap getAvatar(Player.AvatarSize as, int avatar_idx) {
        // Out-of-range indices return null before the initialization check, so they never throw.
        if(avatar_idx < 1 || avatar_idx >= avatarCount)
            return null;

        if(!initialized)
            throw new NullPointerException("Please invoke Avatar.initAvatars()");

        return (as == Player.AvatarSize.SMALL) ? avatarsSmall[avatar_idx] : avatarsMedium[avatar_idx];
    }

    public static Bitmap downloadImage() {
        // Blocking network call built from the uid in HTTPClient's current user info; setAvatar
        // runs it inside an AsyncTask.
        String url = BG_BASE_SERVER_GET_AVATAR + "?size=3&uid=" + HTTPClient.getInstance().currentUserInfo.uid;
        return SharedHTTPClient.downloadBitmap(url);
    }

    public static void setAvatar(Player.AvatarSize as, final ImageView imageView, int avatar_idx) {
        if(avatar_idx >= 1 && avatar_idx < avatarCount) {
            imageView.setImageBitmap(Avatar.getAvatar(as, avatar_idx));
            return;
        }
        // For indices outside 1 to 29, the download runs in doInBackground, and onPostExecute sets
        // the result on the main thread.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return downloadImage();
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                imageView.setImageBitmap(result);
            }
        }.execute();
    }

    /**
     * Bot pids 100 to 103 map to man icons 0 to 3, and pids 200 to 203 map to woman icons, so pid
     * 202 gives avatarsBotWoman[2]. Other pids return null, and so does every slot before
     * initAvatars has run.
     */
    public static Bitmap getBotAvatar(int pid) {
        if (pid >= 100 && pid <= 103) {
            int id = pid % 100;
            return avatarsBotMan[id];
        }

        if (pid >= 200 && pid <= 203) {
            int id = pid % 200;
            return avatarsBotWoman[id];
        }

        return null;
    }
}
