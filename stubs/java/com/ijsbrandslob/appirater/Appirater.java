/*
 * Small working replacement for the Appirater library (no served package), used by
 * com.syvavex.base.mainhall.MainHallActivity (appEnteredForeground on every resume) and
 * com.syvavex.base.model.DataProvider (userDidSignificantEvent when the player wins; called on the socket thread,
 * with BaseActivity.getCurrentActivity(), which may be null). It counts uses and significant events in
 * SharedPreferences and, once the app has been in use for DAYS_UNTIL_PROMPT days with USES_UNTIL_PROMPT uses or
 * EVENTS_UNTIL_PROMPT events, offers a rating prompt on the main thread: rate (opens the app's market page),
 * remind me later (asks again after DAYS_BEFORE_REMINDING days) or no, thanks (never again).
 */
package com.ijsbrandslob.appirater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Appirater {
    static final int DAYS_UNTIL_PROMPT = 3;
    static final int USES_UNTIL_PROMPT = 10;
    static final int EVENTS_UNTIL_PROMPT = 3;
    static final int DAYS_BEFORE_REMINDING = 2;

    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final String PREFS_NAME = "appirater";
    private static final String FIRST_USE = "first_use";
    private static final String USES = "uses";
    private static final String EVENTS = "events";
    private static final String PROMPTED = "prompted";
    private static final String RATED = "rated";
    private static final String DECLINED = "declined";

    private final Context context;
    private final SharedPreferences prefs;

    public Appirater(Context context) {
        this.context = context;
        prefs = context == null ? null : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void appEnteredForeground(boolean canPromptForRating) {
        count(USES, canPromptForRating);
    }

    public void userDidSignificantEvent(boolean canPromptForRating) {
        count(EVENTS, canPromptForRating);
    }

    private void count(String counter, boolean canPromptForRating) {
        if (prefs == null) {
            return;
        }
        long now = System.currentTimeMillis();
        synchronized (Appirater.class) {
            SharedPreferences.Editor editor = prefs.edit();
            if (!prefs.contains(FIRST_USE)) {
                editor.putLong(FIRST_USE, now);
            }
            editor.putInt(counter, prefs.getInt(counter, 0) + 1).commit();
            if (!canPromptForRating || !(context instanceof Activity) || !isRatingDue(now)) {
                return;
            }
            prefs.edit().putLong(PROMPTED, now).commit();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showRatingPrompt((Activity) context);
            }
        });
    }

    private boolean isRatingDue(long now) {
        if (prefs.getBoolean(RATED, false) || prefs.getBoolean(DECLINED, false)) {
            return false;
        }
        if (now - prefs.getLong(FIRST_USE, now) < DAYS_UNTIL_PROMPT * DAY) {
            return false;
        }
        if (prefs.getInt(USES, 0) < USES_UNTIL_PROMPT && prefs.getInt(EVENTS, 0) < EVENTS_UNTIL_PROMPT) {
            return false;
        }
        return !prefs.contains(PROMPTED) || now - prefs.getLong(PROMPTED, now) >= DAYS_BEFORE_REMINDING * DAY;
    }

    private void showRatingPrompt(final Activity activity) {
        if (activity.isFinishing()) {
            prefs.edit().remove(PROMPTED).commit(); // not shown: offer it at the next chance
            return;
        }
        String appName = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
        new AlertDialog.Builder(activity)
                .setTitle("Rate " + appName)
                .setMessage("If you enjoy playing " + appName + ", would you take a moment to rate it?"
                        + " Thanks for your support!")
                .setPositiveButton("Rate " + appName, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(RATED, true).commit();
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + activity.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            Log.w("Appirater", "No app store to rate in", e);
                        }
                    }
                })
                .setNeutralButton("Remind me later", null)
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(DECLINED, true).commit();
                    }
                })
                .show();
    }
}
