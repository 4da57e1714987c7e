/*
 * Checks three sharing paths: the share chooser after a won game, the table menu's friend invite,
 * and the rating prompt in the hall. Sharing apps are faked by registering ResolveInfo entries for
 * ACTION_SEND of text/plain with the Robolectric package manager, so the chooser lists exactly
 * those entries. table() creates a table with default options from the hall's menu and hands the
 * creation screen's result back to the hall with receiveResult before it follows to the game
 * screen.
 */
package com.syvavex.base.utils;

import static com.syvavex.base.tournament.TournamentJobsTest.menuItem;
import static com.syvavex.base.tournament.TournamentJobsTest.waitForDialog;
import static com.syvavex.testing.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.widget.Button;

import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;
import com.syvavex.base.Messenger;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.BaseTable;
import com.syvavex.ginrummy.game.GameActivity;
import com.syvavex.ginrummy.mainhall.CreateTableActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Share a game result, invite Facebook friends, and the rate-this-app prompt. */
@RunWith(RobolectricTestRunner.class)
public class SharingJobsTest {
	/**
	 * The first package is the one the test expects to go through the Facebook ShareDialog. The
	 * second gets a plain SEND intent.
	 */
	private static final String FACEBOOK = "com.facebook.katana", MAIL = "com.example.mail";

	@After
	public void tearDown() {
		quit();
	}

	@Test
	public void wonGameIsSharedThroughTheChosenApp() {
		// Installed in this order, so the test expects chooser item 0 to be Facebook and item 1
		// the mail app.
		installSharingApp(FACEBOOK);
		installSharingApp(MAIL);
		GameActivity game = table("bob", "bob1");
		// Inviting everyone brings the robot to the table, and the game state then holds both
		// players.
		game.onInviteEveryoneButtonClick(null);
		BaseTable table = tcp(game).getDataProvider().getMyTable();
		waitUntil("the robot at the table", () -> table.isAllPlaying());
		Sharing.SharingObject result = Sharing.createSharingObject(table.getGameState());
		// The message names the robot and a 0 - 0 score, because no hand has been played.
		String message = "I won a game of Gin Rummy against robot(0 - 0)";

		// share() is called again for the second item because clicking an item closes the chooser.
		share(result).clickOnItem(0); // the Facebook app shares through its own dialog
		assertEquals(message, ShareDialog.getLastShown().getContentDescription());
		assertEquals(Sharing.FacebookShortLink.GINRUMMY.link, ShareDialog.getLastShown().getContentUrl().toString());

		share(result).clickOnItem(1);
		Intent sent = shadowOf(game).getNextStartedActivity();
		assertEquals(MAIL, sent.getPackage());
		// The plain intent carries the message with the store link appended on a new line.
		assertEquals(message + "\nhttp://play.google.com/store/apps/details?id=com.syvavex.ginrummy", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void tableMenuInvitesFacebookFriends() {
		GameActivity game = table("bob", "bob1");
		menuItem(game, GameActivity.MENU_INVITE_FRIENDS).performClick();
		assertEquals(Sharing.FacebookShortLink.GINRUMMY.link, AppInviteDialog.getLastShown().getApplinkUrl());
	}

	@Test
	public void rateThisAppPromptShowsInTheHallWhenDue() {
		// First use is set four days back (4 * 24 * 3600 * 1000L ms, kept as a long by the L) with
		// nine uses, and this is written before the hall starts and reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("appirater", Context.MODE_PRIVATE).edit()
				.putLong("first_use", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).putInt("uses", 9).commit();
		enter("alice", "alice1");
		// All shown dialogs are searched, not only the latest one, and the match is on the title.
		waitUntil("the rating prompt", () -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
				&& d instanceof AlertDialog && "Rate Gin Rummy".contentEquals(shadowOf((AlertDialog) d).getTitle())));
	}

	/** A won ticket game's results, as the hall posts them, and its Share button: returns the chooser of apps. */
	private static ShadowAlertDialog share(Sharing.SharingObject result) {
		// Posts the win results the way the hall does and waits for the dialog that shows them.
		Messenger.getInstance().postMessage(new Messenger.TicketWinMessage("Results of game", "You won.", result), false);
		waitForDialog("You won.");
		// Share is the dialog's negative button.
		Button share = ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Share", share.getText().toString());
		share.performClick();
		// The chooser is the first latest alert dialog that has a list view.
		waitUntil("the chooser", () -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// Exactly the two registered apps are listed.
		assertEquals(2, chooser.getListView().getAdapter().getCount());
		return shadowOf(chooser);
	}

	/**
	 * Registers a fake app that answers SEND of text/plain, labelled and named after its package.
	 */
	private static void installSharingApp(String pkg) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = pkg;
		info.activityInfo.name = pkg + ".Share";
		info.activityInfo.nonLocalizedLabel = pkg;
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = pkg;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
	}

	/** Creates a table with the default options from the hall's menu and returns its screen. */
	private static GameActivity table(String name, String password) {
		// Logs in, opens CreateTableActivity from the menu and confirms its defaults.
		MainHallActivity hall = enter(name, password);
		menuItem(hall, MainHallActivity.MENU_TABLE).performClick();
		CreateTableActivity create = follow(hall, CreateTableActivity.class);
		create.okButtonClick(null);
		// The creation screen's result is handed back to the hall, which then starts the game
		// screen that follow returns.
		shadowOf(hall).receiveResult(new Intent(hall, CreateTableActivity.class), Activity.RESULT_OK, shadowOf(create).getResultIntent());
		return follow(hall, GameActivity.class);
	}
}
