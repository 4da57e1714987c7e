/*
 * Drives the login screen: the start-up defaults, a password login that reaches the hall, a wrong
 * password answered by an alert with no new screen, and an empty password refused on the spot.
 * Each test ends with quit, so the next one starts from a fresh app.
 */
package com.syvavex.base.authorization;

import static com.syvavex.testing.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.ginrummy.GinrummyApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@After
	public void tearDown() {
		quit();
	}

	@Test
	public void appStartsOnTheLoginForm() {
		LoginActivity login = startApp();
		assertTrue(BaseApplication.getInstance() instanceof GinrummyApplication);
		// The check falls back to false, so it passes only if the music preference was actually
		// stored as true at start-up.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(login).getBoolean("is_music_on", false));
		assertEquals(View.VISIBLE, login.findViewById(R.id.loginButton).getVisibility());
		assertNotNull(login.findViewById(R.id.loginEdit));
	}

	@Test
	public void loginWithPasswordOpensTheHall() {
		MainHallActivity hall = login("alice", "alice1");
		waitUntil("the hall to show our name", () -> "alice".contentEquals(((TextView) hall.findViewById(R.id.userNameLabel)).getText()));
	}

	@Test
	public void wrongPasswordShowsTheErrorAndNoHall() {
		LoginActivity login = startApp();
		type(login, R.id.loginEdit, "alice");
		type(login, R.id.passwdEdit, "wrong");
		click(login, R.id.loginButton);
		// The wrong password needs the server's answer, so the test polls for the dialog instead
		// of taking a single step.
		waitUntil("an error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void emptyPasswordIsRefusedBeforeAnyRequest() {
		LoginActivity login = startApp();
		type(login, R.id.loginEdit, "alice");
		click(login, R.id.loginButton);
		// One step is enough here: the empty password is refused without a request, so the dialog
		// is already queued.
		step();
		TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
		assertEquals(login.getString(R.string.login_empty_password), message.getText().toString());
		assertNull(shadowOf(login).getNextStartedActivity());
	}
}
