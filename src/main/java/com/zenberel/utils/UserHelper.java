/*
 * Maps a rating value to one of five colored square drawables by fixed thresholds, returning null
 * when no context is given.
 */
package com.zenberel.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.syvavex.base.R;

public class UserHelper {

    public static Drawable getRatingDrawableByRatingPoint(Context ctx, int ratingPoint)
    {
        if (ctx != null) {
            // Bands are half-open: below 900 blue, 900–1249 green, 1250–1599 yellow, 1600–1899
            // orange, 1900 and above red; for example 1250 gives yellow.
            if (ratingPoint < 900) {
                return ctx.getResources().getDrawable(R.drawable.drawable_square_blue);
            } else if (ratingPoint < 1250) {
                return ctx.getResources().getDrawable(R.drawable.drawable_square_green);
            } else if (ratingPoint < 1600) {
                return ctx.getResources().getDrawable(R.drawable.drawable_square_yellow);
            } else if (ratingPoint < 1900) {
                return ctx.getResources().getDrawable(R.drawable.drawable_square_orange);
            } else if (ratingPoint >= 1900) {
                return ctx.getResources().getDrawable(R.drawable.drawable_square_red);
            }
        }

        return null;
    }
}
