package com.syvavex.ginrummy.game;

import static com.syvavex.testing.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.game.ResultsActivity;
import com.syvavex.base.chat.ChatActivity;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.ChatLine;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;
import com.syvavex.ginrummy.game.model.GameState;
import com.syvavex.ginrummy.mainhall.CreateTableActivity;
import com.syvavex.standin.Hall;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The table's jobs besides the play itself: resign, abort, leave, options, ban, chat, clocks, reconnection. */
@RunWith(RobolectricTestRunner.class)
public class TableJobsTest {
	/**
	 * Stays -1 until sitWithRobot or createTable learns the table's id; tearDown closes a hall
	 * table only for an id of 0 or more.
	 */
	private int tid = -1;

	@After
	public void tearDown() {
		quit();
		if (tid >= 0) Hall.closeTable(tid);
	}

	/** Logs in and sits down opposite the robot at a table it holds, as the hall's quick seat button does. */
	private GameActivity sitWithRobot(String name, String password) {
		MainHallActivity hall = login(name, password);
		tid = Hall.openTable(0, "robot");
		// The join goes through the client's DataProvider, so the test first waits until the new
		// table has reached its list.
		waitUntil("the robot's table", () -> tcp(hall).getDataProvider().getTable(tid) != null);
		// Forgets the screens started during login, so that follow below picks up the game screen
		// and not an older queued intent.
		drain(hall);
		tcp(hall).getDataProvider().joinTable(hall, tid, TCPClient.JoinMode.PLAY, false);
		GameActivity game = follow(hall, GameActivity.class);
		// table reads the client's own table; isAllPlaying turns true once the robot and we are
		// both seated.
		waitUntil("both seats taken", () -> table(game).isAllPlaying());
		return game;
	}

	/** Logs in, creates a table from the hall's menu with the options screen's defaults, and returns the table screen. */
	private GameActivity createTable(String name, String password) {
		MainHallActivity hall = enter(name, password);
		hall.onMenuItemClick(MainHallActivity.MENU_TABLE);
		Intent create = nextStarted(hall);
		CreateTableActivity options = show(CreateTableActivity.class, create);
		button(options, options.getString(R.string.ok)).performClick();
		// The options screen was built on its own, so its result is handed back to the hall by
		// hand, as the system would on return.
		shadowOf(hall).receiveResult(create, Activity.RESULT_OK, shadowOf(options).getResultIntent());
		GameActivity game = follow(hall, GameActivity.class);
		// The id comes from the table the client now sits at, so tearDown closes the table the
		// server made.
		tid = table(game).getTid();
		return game;
	}

	/**
	 * Null when the client sits at no table, which backLeavesTheTableForTheHall relies on.
	 */
	private static BaseTable table(BaseActivity activity) {
		return tcp(activity).getDataProvider().getMyTable();
	}

	private static String status(GameActivity game) {
		return ((TextView) game.findViewById(R.id.mainLine)).getText().toString();
	}

	/** Presses START on the status line; the robot starts too, and the first hand is dealt. */
	private static void start(GameActivity game) {
		click(game, R.id.button);
		waitUntil("the game to start", () -> table(game).getGameState().isGameInProgress());
	}

	@Test
	public void resignEndsTheMatchWithTheResults() {
		GameActivity game = sitWithRobot("bob", "bob1");
		start(game);
		game.onMenuItemClick(GameActivity.MENU_RESIGN);
		// Resigning asks for confirmation first; the positive button confirms it.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("the match to end", () -> !table(game).getGameState().isGameInProgress());
		// The results screen is a dialog, so it is found as the latest shown dialog, and its title
		// names the winner.
		waitUntil("the results", () -> ShadowDialog.getLatestDialog() instanceof ResultsActivity);
		assertEquals("robot won", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.titleView)).getText().toString());
		assertEquals(game.getString(R.string.BTN_NEWGAME), ((TextView) game.findViewById(R.id.button)).getText().toString());
	}

	@Test
	public void abortOfferAcceptedByTheRobotEndsTheMatch() {
		GameActivity game = sitWithRobot("bob", "bob1");
		start(game);
		game.onMenuItemClick(GameActivity.MENU_ABORT);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("the match to end", () -> !table(game).getGameState().isGameInProgress());
		// One more pass of the looper lets the status button catch up with the state that just
		// changed.
		step();
		assertEquals(game.getString(R.string.BTN_NEWGAME), ((TextView) game.findViewById(R.id.button)).getText().toString());
		// The latest alert dialog is the abort confirmation, now closed; with no winner, no
		// results dialog follows it.
		assertFalse("no winner, no results", ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void backLeavesTheTableForTheHall() {
		GameActivity game = sitWithRobot("bob", "bob1");
		game.onBackPressed();
		// Back asks before leaving; confirming it sends the leave and brings up the hall.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MainHallActivity hall = follow(game, MainHallActivity.class);
		waitUntil("the table to go", () -> tcp(hall).getDataProvider().getTable(tid) == null);
		assertNull(table(hall));
	}

	@Test
	public void tableOptionsChangedFromTheTableMenuReachTheTable() {
		GameActivity game = createTable("bob", "bob1");
		game.onMenuItemClick(GameActivity.MENU_OPTIONS);
		Intent edit = nextStarted(game);
		// The options screen is started with the table's current options, so it opens on them
		// rather than on defaults.
		assertNotNull(edit.getSerializableExtra("DEFAULT_OPTIONS"));
		CreateTableActivity options = show(CreateTableActivity.class, edit);
		type(options, R.id.pointsEdit, "250");
		button(options, options.getString(R.string.ok)).performClick();
		shadowOf(game).receiveResult(edit, Activity.RESULT_OK, shadowOf(options).getResultIntent());
		// The change counts only once the server's table update carries maxPoints 250 back to the
		// client.
		waitUntil("the new options from the server", () -> table(game).getOpt().maxPoints == 250);
	}

	@Test
	public void banSendsTheRobotAway() {
		GameActivity game = createTable("bob", "bob1");
		// Found by its text, since the button has no id the test uses; the invitation brings the
		// robot to the free seat.
		button(game, "Invite everyone").performClick();
		waitUntil("the robot to sit down", () -> table(game).isAllPlaying());
		assertEquals(View.VISIBLE, game.findViewById(R.id.banButton).getVisibility());
		click(game, R.id.banButton);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("the robot to leave", () -> !table(game).isAllPlaying());
		assertEquals(View.GONE, game.findViewById(R.id.banButton).getVisibility());
		// With the seat empty again, the status line is expected to equal the INVITE_PLAYER string
		// with its INVITE marker removed.
		assertEquals(game.getString(R.string.INVITE_PLAYER).replace("INVITE", ""), status(game));
	}

	@Test
	public void tableChatLineComesBack() {
		GameActivity game = sitWithRobot("bob", "bob1");
		// Drained so that follow below finds the chat screen and not an older queued one.
		drain(game);
		View miniChat = game.findViewById(R.id.miniChatView); // a short tap opens the table's chat
		miniChat.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// A down and an up at the same point, both at time 0, make a short tap rather than a drag.
		miniChat.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		ChatActivity chat = follow(game, ChatActivity.class);
		type(chat, R.id.messageText, "good luck");
		click(chat, R.id.sendMessageButton);
		ListView lines = chat.findViewById(R.id.messageList);
		waitUntil("our line in the table chat", () -> {
			for (int i = 0; i < lines.getCount(); i++) {
				ChatLine line = (ChatLine) lines.getItemAtPosition(i);
				// The line's text may carry more before the message, so only its end is matched,
				// together with the sender's name.
				if ("bob".equals(line.getName()) && line.getText().endsWith(" good luck")) return true;
			}
			return false;
		});
	}

	@Test
	public void myClockCountsDownOnMyTurn() {
		GameActivity game = sitWithRobot("bob", "bob1");
		start(game);
		waitUntil("my turn", () -> table(game).getGameState().isMyTurn());
		TextView mine = game.findViewById(R.id.bottomClock).findViewById(R.id.time);
		// A turn starts with 20 seconds on the clock.
		assertEquals("00:20", mine.getText().toString());
		// 21 seconds of simulated time, one more than the clock holds, leave it at 00:00 rather
		// than below zero.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		assertEquals("00:00", mine.getText().toString());
	}

	@Test
	public void lostConnectionReconnectsToTheRunningGame() {
		GameActivity game = sitWithRobot("bob", "bob1");
		start(game);
		waitUntil("my turn", () -> table(game).getGameState().isMyTurn());
		// Drained so that the two follows below see the hall, and then the game screen, that the
		// reconnection starts.
		drain(game);
		Hall.dropConnection("bob");
		MainHallActivity hall = follow(game, MainHallActivity.class);
		GameActivity back = follow(hall, GameActivity.class);
		waitUntil("the game to resume", () -> table(back) != null && table(back).getGameState().isGameInProgress());
		// After reconnecting, the hand is restored from the server: 10 cards in our pile, and the
		// status line reads PASS without its marker.
		assertEquals(10, ((GameState) table(back).getGameState()).getMyPile().size());
		assertEquals(game.getString(R.string.PASS).replace("PASS", ""), status(back));
	}

	@Test
	public void connectionLostOnceMoreAfterThreeQuickReconnectsIsGivenUp() {
		MainHallActivity hall = enter("bob", "bob1");
		DataProvider data = tcp(hall).getDataProvider();
		for (int i = 0; i < 3; i++) {
			Player before = data.getCurrentPlayer();
			Hall.dropConnection("bob");
			// Each reconnect logs in again, so a new Player object, compared by identity, marks
			// that connection as back.
			waitUntil("the connection back", () -> data.getCurrentPlayer() != null && data.getCurrentPlayer() != before);
		}
		// A fourth loss right after three quick reconnects makes the client stop trying, so
		// isConnected stays false.
		Hall.dropConnection("bob");
		waitUntil("the client to give up", () -> !tcp(hall).isConnected());
		ReflectionHelpers.setField(tcp(hall), "shutdowns", new long[3]); // the next test starts with no losses, as a new app would (the client lives on in the shared class loader)
	}

	@Test
	public void opponentsLostConnectionShowsTheReconnectionViewUntilHeIsBack() {
		GameActivity game = sitWithRobot("bob", "bob1");
		start(game);
		waitUntil("my turn", () -> table(game).getGameState().isMyTurn());
		View view = game.findViewById(R.id.reconnectionDialog);
		Hall.dropConnection("robot");
		waitUntil("the reconnection view", () -> view.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, view.findViewById(R.id.waitContainer).getVisibility());
		// The waiting time for the opponent starts at two minutes.
		assertEquals("02:00", ((TextView) view.findViewById(R.id.waitContainer).findViewById(R.id.timeView)).getText().toString());
		waitUntil("the robot back", () -> view.getVisibility() == View.GONE);
		click(game, R.id.button); // PASS: the robot plays on
		waitUntil("the robot's move", () -> !table(game).getGameState().isMyTurn());
		// Our turn coming back shows that the game goes on normally after the robot's return.
		waitUntil("my turn again", () -> table(game).getGameState().isMyTurn());
	}
}
