/*
 * Converts between dp and pixels with the display density, read lazily from the application's
 * resources on first use. It falls back to a scale of 1 when that lookup hits a null.
 */
package com.zenberel.utils;

import com.syvavex.base.BaseApplication;

public class DIPConvertor {
    private static float scale;

    private static void init() {
        try {
            scale = BaseApplication.getInstance().getResources().getDisplayMetrics().density;
        } catch (NullPointerException e) {
            scale = 1;
        }
    }

    public static int dptopx(int dp) {
        // A scale of 0 means the density has not been read yet.
        if(scale == 0) {
            init();
        }
        return Math.round(dp * scale);
    }

    public static int pxtodp(int px) {
        if(scale == 0) {
            init();
        }
        return Math.round(px / scale);
    }


}
