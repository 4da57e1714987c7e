/*
 * Logs in as accounts whose login brings extra content and checks, screen by screen, what opens
 * after the hall, calling opened for each screen in turn with the hall first. The update case sets
 * a static Hall flag that tearDown clears, so later tests log in normally.
 */
package com.syvavex.base.authorization;

import static com.syvavex.testing.AppDriver.*;
import static com.syvavex.testing.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.syvavex.base.R;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.standin.Hall;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 8: what the login brings besides the hall: pager messages and challenges, the bonus offer, the notice, an update, a ban. */
@RunWith(RobolectricTestRunner.class)
public class LoginMessagesTest {
	@After
	public void tearDown() {
		// Hall.setUpdateRequired is static state; without this reset every later login would be
		// asked to update.
		Hall.setUpdateRequired(false);
		quit();
	}

	@Test
	public void pagerShowsTheAdminMessageAndTheChallengeAfterTheHall() {
		logIn("pat", "pat1");
		opened(MainHallActivity.class);
		PagerActivity pager = opened(PagerActivity.class);
		assertTrue(shows(pager, "Welcome back! The Sunday Open starts soon."));
		assertTrue(shows(pager, pager.getString(R.string.pager_challenge_recieved, pager.getString(R.string.game_name), "alice")));
		ListView list = pager.findViewById(R.id.listView);
		int row = 0;
		while (!(list.getAdapter().getItem(row) instanceof PagerActivity.Challenge)) row++;
		// Clicks the first row whose item is a Challenge, as found by the loop above; the view is
		// passed as null and the row index serves as the id.
		list.performItemClick(null, row, row); // the challenge's page, with the session, over https
		assertTrue(startedIntent(Intent.ACTION_VIEW).getDataString().startsWith("https://www.game-site.example/cgi-bin/challenge.plx?gid=3&"));
	}

	@Test
	public void bonusOfferAndNoticeOpenAfterTheHall() {
		logIn("bonnie", "bonnie1");
		opened(MainHallActivity.class);
		PromotionActivity promo = opened(PromotionActivity.class);
		assertTrue(shows(promo, "Offer valid until Jan 05 2030"));
		DisturbActivity notice = opened(DisturbActivity.class);
		// The notice is loaded into the WebView as data, so its HTML is read from the shadow's
		// last loadDataWithBaseURL call.
		String page = shadowOf((WebView) notice.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("<b>The ladder season ends on Sunday.</b>"));
	}

	@Test
	public void outdatedAppIsAskedToUpdateInsteadOfEnteringTheHall() {
		Hall.setUpdateRequired(true);
		LoginActivity login = logIn("bob", "bob1");
		AlertDialog update = dialog(login.getString(R.string.login_old_version_message));
		assertEquals(login.getString(R.string.login_old_version_ok), update.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// The update dialog takes the place of the hall, which nothing has started.
		assertFalse(wasStarted(MainHallActivity.class));
	}

	@Test
	public void bannedPlayerIsToldSoAndStaysOut() {
		LoginActivity login = logIn("dave", "dave1");
		press(login.getString(R.string.LOGIN_BANNED), AlertDialog.BUTTON_POSITIVE);
		assertFalse(wasStarted(MainHallActivity.class));
		assertEquals(View.VISIBLE, login.findViewById(R.id.loginButton).getVisibility()); // the form is back for another login
	}
}
