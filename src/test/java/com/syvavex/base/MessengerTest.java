/*
 * Checks that a server error raised off the main thread ends up as an alert on the activity in
 * front. The test logs in, emits an error from a new thread, polls until the dialog shows the
 * TABLE_NONEXIST text, and then dismisses it.
 */
package com.syvavex.base;

import static com.syvavex.testing.AppDriver.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.TextView;

import com.syvavex.base.mainhall.MainHallActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MessengerTest {
	@After
	public void tearDown() {
		quit();
	}

	/** A server error read on a background thread (as the socket thread does) is shown on the current screen. */
	@Test
	public void messageFromBackgroundThreadShowsOnCurrentActivity() throws Exception {
		MainHallActivity hall = login("alice", "alice1");
		Thread socket = new Thread(() -> tcp(hall).emulateError(1, 9)); // TABLE_NONEXIST
		socket.start();
		// join makes sure the emulated error has been handed over before the wait begins.
		socket.join();
		String text = hall.getString(R.string.TABLE_NONEXIST);
		waitUntil("the error dialog", () -> {
			Dialog d = ShadowAlertDialog.getLatestDialog();
			return d != null && d.isShowing() && text.contentEquals(((TextView) d.findViewById(android.R.id.message)).getText());
		});
		// The dialog is shown on the hall itself, and the current activity has not changed.
		assertSame(hall, BaseActivity.getCurrentActivity());
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // OK
		// Lets the dismissal run before tearDown quits.
		step();
	}
}
