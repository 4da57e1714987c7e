/*
 * Resolves the app's launcher activity from the package manager instead of naming it, starts it
 * with that launch intent under Robolectric's native graphics, lets the app settle, then lays out
 * and draws the window by hand into a bitmap the size of the configured display. The hall must be
 * running first, and the picture is only taken after the fixed settling steps.
 */
package com.syvavex.testing;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.syvavex.standin.Hall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The README's start command (not a test of the suite: its name is outside surefire's default pattern):
 * brings the stand-in hall up, starts the app's launcher activity and saves its screen as target/start-screen.png.
 *   mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {
	@Test
	public void start() throws Exception {
		// Started before the activity is built, because setup() drives it through onCreate,
		// onStart and onResume at once.
		Hall.start();
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// getLaunchIntentForPackage gives null when no MAIN/LAUNCHER activity is declared; this
		// turns that into a readable failure rather than a NullPointerException.
		assertNotNull("no launcher activity in the manifest", launch);
		Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// A fixed count of steps: anything the app needs more steps to show is not in the picture.
		for (int i = 0; i < 20; i++) {
			AppDriver.step();
		}
		View screen = activity.getWindow().getDecorView();
		int width = app.getResources().getDisplayMetrics().widthPixels, height = app.getResources().getDisplayMetrics().heightPixels;
		// Exact specs at the display's pixel size make the view fill the bitmap created next.
		screen.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// A relative path, so it resolves against the working directory; FileOutputStream throws
		// if target does not exist.
		File png = new File("target/start-screen.png");
		try (OutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Started " + activity.getClass().getName() + ", screen saved to " + png.getAbsolutePath());
	}
}
