/*
 * Computes, once, when the class is first loaded, the screen size and the pixel sizes of the
 * game's panels, and stores them in public static fields that layout code reads. The static block
 * gets the default display through the application context held by BaseApplication. On Amazon
 * devices it takes off a bar height, then converts the size to dp and picks one of four ScreenSize
 * buckets. Each bucket fills every layout field with its own formulas. All layout fields hold
 * pixels; only screenWidthDp and screenHeightDp hold dp.
 */
package com.syvavex.ginrummy.game;

import android.content.Context;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.syvavex.base.BaseApplication;
import com.zenberel.utils.DIPConvertor;

public enum UIDimensions {

    INSTANCE;

    public static enum ScreenSize {
        SMALL, NORMAL, LARGE, XLARGE
    }

    public static final boolean isKindle;
    public static final int screenWidthPx;
    public static final int screenHeightPx;
    public static final int screenWidthDp;
    public static final int screenHeightDp;
    public static ScreenSize screenSize;

    public static int gameZoneWidth;
    public static int leftPanelWidth;
    public static int gameZoneHeight;
    public static int scoreZoneWidth;
    public static int scoreBoardWidth;
    public static int statusLineHeight;
    public static int scoreBoardHeight;


    static {
        Context ctx = BaseApplication.getInstance();
        isKindle = (Build.MANUFACTURER.equalsIgnoreCase("Amazon"));
        // On Amazon devices 20dp is taken off the usable height, so every height below is worked
        // out from the reduced screenHeightPx.
        final int kindleTaskBarHeight = isKindle ? DIPConvertor.dptopx(20) : 0;
        final Display display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        screenWidthPx = display.getWidth();
        screenHeightPx = display.getHeight() - kindleTaskBarHeight;

        screenWidthDp = DIPConvertor.pxtodp(screenWidthPx);
        screenHeightDp = DIPConvertor.pxtodp(screenHeightPx);

        // cards are 69dp wide
        int cardsPanelMinWidth = DIPConvertor.dptopx(69) / 2 * 6;
        int scoreBoardMinWidth = DIPConvertor.dptopx(80);

        // Buckets are checked in order: a width under 480dp wins first, whatever the height, and
        // only wider screens are split by height, at 330dp and 400dp.
        if (screenWidthDp < 480) {
            screenSize = ScreenSize.SMALL;

            scoreZoneWidth = scoreBoardMinWidth - DIPConvertor.dptopx(20);
            scoreBoardWidth = DIPConvertor.dptopx(50);
            gameZoneWidth = cardsPanelMinWidth;
            // Here the game zone is fixed at cardsPanelMinWidth, which is six half card widths
            // with the halving done first in integer pixels. The left panel takes whatever width
            // the other three zones leave.
            leftPanelWidth = screenWidthPx - scoreZoneWidth - gameZoneWidth - scoreBoardWidth;

            statusLineHeight = DIPConvertor.dptopx(40);
            gameZoneHeight = screenHeightPx - statusLineHeight;

            scoreBoardHeight = DIPConvertor.dptopx(320);
        } else if (screenHeightDp <= 330) {
            screenSize = ScreenSize.NORMAL;

            leftPanelWidth = DIPConvertor.dptopx(120);
            scoreBoardWidth = DIPConvertor.dptopx(50);
            scoreZoneWidth = scoreBoardMinWidth;

            // extraSpace is the width left after the fixed panels and the minimal card panel, so
            // adding it back makes gameZoneWidth simply the rest of the screen.
            int extraSpace = screenWidthPx - leftPanelWidth - scoreBoardWidth - scoreZoneWidth - cardsPanelMinWidth;
            gameZoneWidth = cardsPanelMinWidth + extraSpace;

            statusLineHeight = DIPConvertor.dptopx(40);
            gameZoneHeight = screenHeightPx - statusLineHeight;

            scoreBoardHeight = DIPConvertor.dptopx(320);
        } else if (screenHeightDp <= 400) {
            screenSize = ScreenSize.LARGE;

            leftPanelWidth = DIPConvertor.dptopx(160);
            scoreZoneWidth = DIPConvertor.dptopx(120);
            // The score board width grows with height from a 320dp base: a 360dp tall screen gives
            // 50 × 1.125 = 56.25, rounded to 56dp.
            scoreBoardWidth = DIPConvertor.dptopx(Math.round(50.f * (((float) screenHeightDp) / 320.f)));
            gameZoneWidth = screenWidthPx - leftPanelWidth - scoreZoneWidth - scoreBoardWidth;

            statusLineHeight = DIPConvertor.dptopx(40);
            gameZoneHeight = screenHeightPx - statusLineHeight;

            scoreBoardHeight = screenHeightPx;
        } else {
            screenSize = ScreenSize.XLARGE;

            // scale is capped at 2, so an 800dp tall screen gives 800 / 320 = 2.5, cut to 2. That
            // yields a 100dp score board width and a 640dp score board height.
            float scale = Math.min(2.f, ((float) screenHeightDp / 320.f));
            leftPanelWidth = DIPConvertor.dptopx(200);
            scoreZoneWidth = DIPConvertor.dptopx(160);
            scoreBoardWidth = DIPConvertor.dptopx(Math.round(50.f * scale));
            gameZoneWidth = screenWidthPx - leftPanelWidth - scoreZoneWidth - scoreBoardWidth;

            statusLineHeight = DIPConvertor.dptopx(40);
            gameZoneHeight = screenHeightPx - statusLineHeight;

            scoreBoardHeight = DIPConvertor.dptopx(Math.round(320.f * scale));
        }
    }

}
