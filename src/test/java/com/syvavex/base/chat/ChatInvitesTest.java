/*
 * Exercises chat, player info, invitations, preferences and the table notification from a
 * logged-in client against Hall, whose guests sit at tables of their own and are removed in
 * tearDown. Screens are reached with follow or opened. Rows are clicked through the list's own
 * item click after polling, and chat lines are read back as name plus text, one per line. The chat
 * screens let only one line through each half second, so tests that send twice wait with
 * nextHalfSecond in between. createTable goes through the hall's menu and the options screen and
 * returns a controller, so tests can pause and stop the table screen.
 */
package com.syvavex.base.chat;

import static com.syvavex.testing.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.game.BuyTicketsBanner;
import com.syvavex.base.invites.InvitesActivity;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.mainhall.PreferencesActivity;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.ChatLine;
import com.syvavex.base.model.Player;
import com.syvavex.base.utils.SortedTable;
import com.syvavex.ginrummy.game.GameActivity;
import com.syvavex.ginrummy.mainhall.CreateTableActivity;
import com.syvavex.standin.Hall;
import com.syvavex.testing.Screens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Chat, player info, invitations, preferences and the at-table notification (jobs 13-16, 25) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatInvitesTest {
	/**
	 * Names of the guests this test added; tearDown makes each one leave, so Hall holds no guest
	 * for the next test.
	 */
	private final List<String> guests = new ArrayList<>();

	@After
	public void tearDown() {
		quit();
		guests.forEach(Hall::guestLeaves);
	}

	/** A guest of the stand-in, at a table of its own, invites a player (nobody when null). */
	private int guest(String name, String invitee, boolean all) {
		guests.add(name);
		// Returns the id of the guest's table, which the tests compare with the table they end up
		// at.
		return Hall.inviteFrom(name, invitee, all);
	}

	/** A short tap, as the mini chat views take it. */
	private static void tap(View view) {
		// A down and an up at the same point and time with no move between, so the view sees a tap
		// rather than a press or a drag.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	/** The chat screens let one line through each half second: wait for the next one. */
	private static void nextHalfSecond() {
		try {
			// 520 ms, a little over the half second, so the next line is not held back.
			Thread.sleep(520);
		} catch (InterruptedException e) {
			// Restores the interrupt flag, which is cleared when the exception is thrown.
			Thread.currentThread().interrupt();
		}
	}

	private static ListView invitesList(InvitesActivity invites) {
		// The list of invitations is the SortedTable that is the second child of the root layout.
		return ((SortedTable<?>) ((ViewGroup) invites.findViewById(R.id.rootElement)).getChildAt(1)).getListView();
	}

	/** Clicks a check box preference on the preferences screen, as the user's tap does. */
	private static void toggle(PreferenceActivity prefs, String key) {
		boolean before = PreferenceManager.getDefaultSharedPreferences(prefs).getBoolean(key, false);
		ListView list = prefs.getListView();
		clickRow(list, o -> o instanceof Preference && key.equals(((Preference) o).getKey()));
		// Reading the value before and after checks that the click went through and flipped the
		// stored setting.
		assertEquals(!before, PreferenceManager.getDefaultSharedPreferences(prefs).getBoolean(key, false));
	}

	private static String lines(ListView list) {
		List<ChatLine> lines = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			lines.add((ChatLine) list.getAdapter().getItem(i));
		}
		return lines(lines);
	}

	private static String lines(List<ChatLine> lines) {
		StringBuilder all = new StringBuilder();
		for (ChatLine line : lines) {
			// A line without a name shows its text alone; name "mona" and text ">>All: hi" give
			// "mona>>All: hi".
			all.append(line.getName() == null ? "" : line.getName()).append(line.getText()).append('\n');
		}
		return all.toString();
	}

	private static void waitForLine(ListView list, String line) {
		// The newline added to the expected text anchors it at a line end, so "two" does not match
		// a longer line such as "two more".
		waitUntil("the line " + line, () -> lines(list).contains(line + "\n"));
	}

	/** Picks the item of the showing list dialog that reads the given text. */
	private static void pick(String label) {
		AlertDialog dialog = dialog();
		ListAdapter items = dialog.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			// Items are compared as text, because the items of a list dialog are CharSequences.
			if (label.contentEquals((CharSequence) items.getItem(i))) {
				shadowOf(dialog).clickOnItem(i);
				step();
				return;
			}
		}
		fail("no item " + label);
	}

	/** Clicks the row of a list whose item passes the test, as the user's tap does. */
	private static void clickRow(ListView list, Predicate<Object> which) {
		// Retries until a matching row exists and performItemClick reports that a listener took
		// the click; the row view comes from the adapter because the list may not have laid it out
		// yet.
		waitUntil("the row", () -> {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				if (which.test(list.getAdapter().getItem(i))) {
					View row = list.getAdapter().getView(i, null, list);
					return list.performItemClick(row, i, list.getAdapter().getItemId(i));
				}
			}
			return false;
		});
		// One more step, so whatever the click started can run.
		step();
	}

	private static Predicate<Object> player(String name) {
		return o -> o instanceof Player && name.equals(((Player) o).getName());
	}

	private static int number(Activity activity, int id) {
		return Integer.parseInt(text(activity, id));
	}

	private static BaseTable myTable(BaseActivity activity) {
		// null while we are not seated at a table.
		return tcp(activity).getDataProvider().getMyTable();
	}

	/** Creates a table from the hall's menu with the options screen's defaults; the table screen comes up. */
	private static ActivityController<GameActivity> createTable(MainHallActivity hall) {
		drain(hall);
		hall.onMenuItemClick(MainHallActivity.MENU_TABLE);
		Intent create = nextStarted(hall);
		// The options screen is built from the intent the hall started, and pressing OK sets its
		// result.
		CreateTableActivity options = show(CreateTableActivity.class, create);
		button(options, options.getString(R.string.ok)).performClick();
		// Feeds the options screen's result back to the hall, as returning from it would; the hall
		// then starts the table screen.
		shadowOf(hall).receiveResult(create, Activity.RESULT_OK, shadowOf(options).getResultIntent());
		Intent intent = nextStarted(hall);
		assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
		// setup takes the table screen through create, start and resume.
		return Robolectric.buildActivity(GameActivity.class, intent).setup();
	}

	// Job 14: chat

	@Test
	public void hallChatLineWithASmileyComesBack() {
		MainHallActivity hall = enter("bob", "bob1");
		tap(hall.findViewById(R.id.miniChatView));
		ChatActivity chat = follow(hall, ChatActivity.class);
		EditText text = chat.findViewById(R.id.messageText);
		text.setText("hi ");
		// The cursor after "hi " is where the smiley is inserted, so it lands at the end.
		text.setSelection(3);
		click(chat, R.id.addSmileyButton);
		pick(Smiley.GRINNING_FACE.getDisplayedString());
		assertEquals("hi " + Smiley.GRINNING_FACE.getDisplayedString(), text.getText().toString());
		click(chat, R.id.sendMessageButton);
		// A line to everyone reads as the sender, then ">" and "All:".
		waitForLine(chat.findViewById(R.id.messageList), "bob> All: hi " + Smiley.GRINNING_FACE.getDisplayedString());
	}

	@Test
	public void privateLineToAPickedPlayerWithAQuickPhrase() {
		MainHallActivity hall = login("alice", "alice1");
		guest("pat", null, false);
		drain(hall);
		tap(hall.findViewById(R.id.miniChatView));
		ChatActivity chat = follow(hall, ChatActivity.class);
		clickRow(chat.mainTable.getListView(), player("pat"));
		// Picking a player turns the send button into a private send to that player.
		assertEquals(chat.getString(R.string.send) + " pat", ((Button) chat.findViewById(R.id.sendMessageButton)).getText().toString());
		click(chat, R.id.addSmileyButton);
		// The smiley menu also offers quick phrases; this one sends "gl".
		pick(QuickPhrase.GL.getDisplayedString());
		click(chat, R.id.sendMessageButton);
		waitForLine(chat.messageListView, "alice: gl");
	}

	@Test
	public void tappingAnInvitationLineJoinsThatTable() {
		MainHallActivity hall = login("bob", "bob1");
		int tid = guest("mona", "bob", true);
		drain(hall);
		tap(hall.findViewById(R.id.miniChatView));
		ChatActivity chat = follow(hall, ChatActivity.class);
		// Tables are shown as their id plus one, so id 3 reads as table <4>.
		String invitation = ">>All: Please join table <" + (tid + 1) + ">.";
		waitForLine(chat.messageListView, "mona" + invitation);
		// Tapping the invitation line itself is what takes us to the table.
		clickRow(chat.messageListView, o -> invitation.equals(((ChatLine) o).getText()));
		GameActivity game = follow(chat, GameActivity.class);
		waitUntil("our seat at mona's table", () -> myTable(game) != null && myTable(game).getTid() == tid);
	}

	@Test
	public void aFreePlayerMaySendTwoLinesToEveryoneThenGetsTheTicketsOffer() {
		MainHallActivity hall = enter("bob", "bob1");
		tap(hall.findViewById(R.id.miniChatView));
		ChatActivity chat = follow(hall, ChatActivity.class);
		// A free account gets two lines to everyone; the third brings up the tickets offer instead
		// of being sent.
		for (String line : List.of("one", "two", "three")) {
			assertFalse(ShadowDialog.getLatestDialog() instanceof BuyTicketsBanner);
			nextHalfSecond();
			type(chat, R.id.messageText, line);
			click(chat, R.id.sendMessageButton);
		}
		assertTrue(ShadowDialog.getLatestDialog() instanceof BuyTicketsBanner);
		// The second line is shown, and the third never is.
		waitForLine(chat.messageListView, "bob> All: two");
		assertFalse(lines(chat.messageListView).contains("three"));
	}

	@Test
	public void muteCommandIsAnsweredAndMutesThePlayer() {
		MainHallActivity hall = login("alice", "alice1");
		guest("pat", null, false);
		drain(hall);
		tap(hall.findViewById(R.id.miniChatView));
		ChatActivity chat = follow(hall, ChatActivity.class);
		type(chat, R.id.messageText, "/mute pat");
		click(chat, R.id.sendMessageButton);
		waitForLine(chat.messageListView, "> pat is muted. Type /help for the list of commands.");
		for (Player p : tcp(chat).getDataProvider().getPlayersList()) {
			// Only pat is muted; every other player in the list is not.
			assertEquals(p.getName().equals("pat"), p.isMuted());
		}
	}

	// Job 15: player info

	@Test
	public void ownInfoShowsRatingStatisticsCountryAndMeasuredLag() {
		MainHallActivity hall = enter("alice", "alice1");
		clickRow(hall.findViewById(R.id.listView), player("alice"));
		ChatPlayerInfoActivity info = follow(hall, ChatPlayerInfoActivity.class);
		// The lag shows as one digit, a point, three digits and "s", such as 0.042s.
		waitUntil("country and lag", () -> text(info, R.id.country).equals("USA") && text(info, R.id.netDelay).matches("\\d\\.\\d{3}s"));
		int games = number(info, R.id.totalGames); // alice starts with 40 games, 24 won and 16 lost; other tests may add some
		assertTrue(games >= 40);
		// Each game counted is either won or lost.
		assertEquals(games, number(info, R.id.won) + number(info, R.id.lost));
		assertTrue(number(info, R.id.maxRating) >= number(info, R.id.rating));
		assertTrue(text(info, R.id.status).startsWith(info.getString(R.string.player_status_idle)));
	}

	@Test
	public void anotherPlayersInfoAndAPrivateLine() {
		MainHallActivity hall = login("alice", "alice1");
		int tid = guest("mona", null, false);
		drain(hall);
		clickRow(hall.findViewById(R.id.listView), player("mona"));
		ChatPlayerInfoActivity info = follow(hall, ChatPlayerInfoActivity.class);
		waitUntil("mona's country", () -> text(info, R.id.country).equals("Ireland"));
		// mona is waiting at her own table, which is shown as its id plus one.
		assertTrue(text(info, R.id.status).startsWith(info.getString(R.string.player_status_waiting_full, Integer.toString(tid + 1))));
		type(info, R.id.messageText, "hello");
		click(info, R.id.sendMessageButton);
		waitForLine(info.findViewById(R.id.miniChatView), "alice: hello");
	}

	@Test
	public void theSameLineToTwoPlayersShowsInEachConversation() {
		MainHallActivity hall = login("alice", "alice1");
		guest("pat", null, false);
		guest("mona", null, false);
		drain(hall);
		for (String name : List.of("pat", "mona")) {
			clickRow(hall.findViewById(R.id.listView), player(name));
			ChatPlayerInfoActivity info = follow(hall, ChatPlayerInfoActivity.class);
			type(info, R.id.messageText, "hello");
			click(info, R.id.sendMessageButton);
			waitForLine(info.findViewById(R.id.miniChatView), "alice: hello");
			// The half-second limit holds across both conversations.
			nextHalfSecond();
		}
	}

	@Test
	public void inviteFromThePlayersInfoAtOurTableThenAfterWeLeftIt() {
		MainHallActivity hall = login("alice", "alice1");
		guest("mona", null, false);
		GameActivity game = createTable(hall).get();
		drain(game);
		button(game, "Invite").performClick();
		ChatActivity chat = follow(game, ChatActivity.class);
		clickRow(chat.mainTable.getListView(), player("mona"));
		ListView players = chat.mainTable.getListView();
		// The more-info icon of mona's row opens her info screen from the table's chat.
		for (int i = 0; i < players.getAdapter().getCount(); i++) {
			if (player("mona").test(players.getAdapter().getItem(i))) {
				((PlayerTableRow) players.getAdapter().getView(i, null, players)).getMoreInfoIcon().performClick();
			}
		}
		// The info screen is built from the intent the chat started, and its controller is kept
		// for the pause and resume below.
		ActivityController<ChatPlayerInfoActivity> screen = Robolectric.buildActivity(ChatPlayerInfoActivity.class, nextStarted(chat)).setup();
		ChatPlayerInfoActivity info = screen.get();
		assertEquals(View.GONE, info.findViewById(R.id.watchButton).getVisibility()); // we sit at our own table
		click(info, R.id.inviteButton);
		// The invitation is acknowledged with a toast.
		assertEquals(info.getString(R.string.TABLE_INVITATION_SENT), ShadowToast.getTextOfLatestToast());
		// The same notice is also recorded among the table's own messages.
		assertTrue(lines(myTable(info).getMessages()).contains("> " + info.getString(R.string.TABLE_INVITATION_SENT)));

		tcp(info).getDataProvider().leaveTable(); // we leave our table while the screen is open, and come back to it
		waitUntil("us to leave our table", () -> myTable(info) == null);
		// Pausing and resuming makes the screen look at our table again, so the watch button comes
		// back.
		screen.pause().resume();
		assertEquals(View.VISIBLE, info.findViewById(R.id.watchButton).getVisibility());
		nextHalfSecond();
		click(info, R.id.inviteButton);
		// Our table is gone, so this invitation is answered with TABLE_NONEXIST.
		Screens.dialog(info.getString(R.string.TABLE_NONEXIST));
	}

	// Job 13: invitations

	@Test
	public void invitationsAreListedDeclinedAndAccepted() {
		MainHallActivity hall = login("bob", "bob1");
		int monaTid = guest("mona", "bob", false);
		int patTid = guest("pat", "bob", false);
		// The badge counts pending invitations; waiting for 2 makes sure both have arrived.
		waitUntil("the badge to count two", () -> "2".equals(text(hall, R.id.badge)));
		drain(hall);
		click(hall, R.id.badgeBox);
		InvitesActivity invites = follow(hall, InvitesActivity.class);
		ListView list = invitesList(invites);
		clickRow(list, o -> ((BaseTable) o).getTid() == patTid);
		// The dialog's title names who sent the invitation.
		assertEquals(invites.getString(R.string.invite_from, "pat"), shadowOf(dialog()).getTitle().toString());
		pick(invites.getString(R.string.MB_DECLINE));
		// Hall counts the declines each guest receives.
		waitUntil("the decline to reach pat", () -> Hall.declinesTo("pat") == 1);
		// The declined invitation has left the list and mona's remains.
		assertEquals(1, list.getAdapter().getCount());
		clickRow(list, o -> ((BaseTable) o).getTid() == monaTid);
		pick(invites.getString(R.string.MB_ACCEPT));
		GameActivity game = follow(invites, GameActivity.class);
		waitUntil("our seat at mona's table", () -> myTable(game) != null && myTable(game).getTid() == monaTid);
	}

	@Test
	public void declineAllEmptiesTheListAndDoNotDisturbDeclinesTheNext() {
		MainHallActivity hall = login("bob", "bob1");
		guest("mona", "bob", false);
		waitUntil("the badge to count one", () -> "1".equals(text(hall, R.id.badge)));
		drain(hall);
		click(hall, R.id.badgeBox);
		InvitesActivity invites = follow(hall, InvitesActivity.class);
		ListView list = invitesList(invites);
		assertEquals(1, list.getAdapter().getCount());
		click(invites, R.id.declineButton);
		// Decline all empties the list at once.
		assertEquals(0, list.getAdapter().getCount());
		click(invites, R.id.disturbButton);
		Hall.inviteFrom("mona", "bob", false);
		// With do-not-disturb on, the next invitation is declined without showing up: the list
		// stays empty and the badge stays at 0.
		waitUntil("the automatic decline to reach mona", () -> Hall.declinesTo("mona") == 1);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals("0", text(hall, R.id.badge));
	}

	// Job 16: preferences

	@Test
	public void chatOffFromThePreferencesHidesTableChatWhilePlaying() {
		MainHallActivity hall = enter("bob", "bob1");
		hall.onMenuItemClick(MainHallActivity.MENU_PREFERENCES);
		// Turns chat messages off before going to a table.
		toggle(follow(hall, PreferencesActivity.class), "disallowChatMessagesPref");
		GameActivity game = createTable(hall).get();
		button(game, "Invite everyone").performClick();
		// Invite everyone brings a robot to the table, and the game can start once all players are
		// seated.
		waitUntil("the robot to sit down", () -> myTable(game).isAllPlaying());
		click(game, R.id.button); // START; the robot starts too
		waitUntil("the game to start", () -> myTable(game).getGameState().isGameInProgress());
		drain(game);
		tap(game.findViewById(R.id.miniChatView));
		ChatActivity chat = follow(game, ChatActivity.class);
		type(chat, R.id.messageText, "one");
		click(chat, R.id.sendMessageButton);
		for (int i = 0; i < 30; i++) {
			step(); // the table's answer comes in these steps, and is not shown
		}
		game.onPreferencesClicked(null); // the table's menu item
		// Turns chat back on, so only lines sent from now on are shown.
		toggle(follow(game, PreferencesActivity.class), "disallowChatMessagesPref");
		type(chat, R.id.messageText, "two");
		nextHalfSecond();
		click(chat, R.id.sendMessageButton);
		// Table lines read as the sender, then ">" and two spaces before the text.
		waitForLine(chat.messageListView, "bob>  two");
		// The line sent while chat was off never shows; the assertion message is the whole chat,
		// to show what was there.
		assertFalse(lines(chat.messageListView), lines(chat.messageListView).contains("bob>  one\n"));
	}

	// Job 25: the notification while the app is in the background at a table

	@Test
	public void atTheTableInTheBackgroundANotificationTellsWhoJoined() throws Exception {
		MainHallActivity hall = login("bob", "bob1");
		ActivityController<GameActivity> game = createTable(hall);
		button(game.get(), "Invite everyone").performClick();
		game.pause().stop(); // the user leaves the app; the robot takes the invitation a moment later
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted only once the robot joins, so the test polls for it.
		waitUntil("a notification", () -> shadowOf(manager).size() > 0);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		// The text is the joining player's name followed by the joined-your-table string.
		assertEquals("robot" + hall.getString(R.string._joined_your_table_), shadowOf(notification).getContentText().toString());
		// Sending the content intent stands for a tap, which must start the table screen again.
		notification.contentIntent.send(); // a tap brings the table back
		Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), back.getComponent().getClassName());
	}
}
