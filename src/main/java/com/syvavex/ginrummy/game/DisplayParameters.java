/*
 * Computes one UI scale factor at class load from the display density and its size in dp, and
 * exposes helpers that multiply values by it. The class cannot be instantiated.
 */
package com.syvavex.ginrummy.game;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.syvavex.ginrummy.GinrummyApplication;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.Log;

public class DisplayParameters {
	
	public static final float DEFAULT_SCALE;
	
	private DisplayParameters() {
		throw new UnsupportedOperationException();
	}
	
	static {
		WindowManager wm = (WindowManager) GinrummyApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		
		int width = display.getWidth();
		int height = display.getHeight();
		width = DIPConvertor.pxtodp(width);
		height = DIPConvertor.pxtodp(height);
		
		// The shorter side becomes width, so the size thresholds give the same result in either
		// orientation.
		if (width > height) {
			int t = width;
			width = height;
			height = t;
		}
		
		float scale = metrics.density;

		// With density 2.0, a 600x960 dp display reaches the first tier, giving 2.6. A 400x640 dp
		// display meets only the 590/350 tier, giving 2.2.
		if (height >= 900 && width >= 580) {
			scale *= 1.3f;
		} else if (height >= 780 && width >= 580) {
			scale *= 1.2f;
		} else if (height >= 590 && width >= 350) {
			scale *= 1.1f;
		}
		
		Log.i("UI scale is set to " + scale + " (" + height + "x" + width +")");
		
		DEFAULT_SCALE = scale;
	}

	public static int scale(int value) {
		// The result rounds to the nearest int, so 10 at scale 2.2 becomes 22.
		return Math.round(value * DEFAULT_SCALE);
	}

	public static float scale(float value) {
		return value * DEFAULT_SCALE;
	}

}
