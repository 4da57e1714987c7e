package com.syvavex.ginrummy.game;

import static com.syvavex.testing.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.game.ResultsActivity;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.DataProvider;
import com.syvavex.ginrummy.Ginrummy;
import com.syvavex.ginrummy.R;
import com.syvavex.ginrummy.game.model.Card;
import com.syvavex.ginrummy.game.model.GameState;
import com.syvavex.ginrummy.game.model.GameState.PileType;
import com.syvavex.ginrummy.game.model.Pile;
import com.syvavex.ginrummy.mainhall.CreateTableActivity;
import com.syvavex.standin.Hall;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

/** The table: create it, seat the robot, START, and play hands against the robot as the user's taps on the board do. */
@RunWith(RobolectricTestRunner.class)
public class GameTableTest {
	/**
	 * Kept so tearDown can leave the table. It stays null when table() failed before the screen
	 * opened.
	 */
	private GameActivity game;

	/** Leaves the table as its close button does, so that the server unseats us now and the robot goes back to the hall. */
	@After
	public void tearDown() {
		// The knock flag is static in the hall and would carry into the next test.
		Hall.setRobotKnocks(false);
		DataProvider data = game == null ? null : tcp(game).getDataProvider();
		if (data != null && data.getMyTable() != null) {
			// Read before leaving, as the table is no longer ours afterwards.
			int tid = data.getMyTable().getTid();
			data.leaveTable();
			// Waits for the server to close the table, so that the next test does not find it.
			waitUntil("the table to close", () -> data.getTable(tid) == null);
		}
		quit();
		HTTPClient.getInstance().setSession(null); // as the hall's logout does: the next start shows the login form
		HTTPClient.getInstance().setUser(null);
	}

	@Test
	public void createTableFromTheHallMenuSeatsUsAtIt() {
		game = table("bob", "bob1", R.id.gameTypeOkl, 150);
		// The double space is the main line's own trailing space followed by the one status() adds
		// before the button label.
		assertEquals("Waiting for an opponent. Press  [Invite]", status(game));
		assertEquals(Ginrummy.GameType.OKL, game.getTable().getGameType()); // the options as the server announced them
		assertEquals(150, game.getTable().getOpt().maxPoints);
		// 300 is what table() types into the time-per-move field.
		assertEquals(300, game.getTable().getOpt().timePerMove);
		assertFalse(game.getTable().isAllPlaying());
	}

	@Test
	public void invitedRobotSitsDownAndStartDealsTheHandsAndTheUpcard() {
		game = table("bob", "bob1", R.id.gameTypeOkl, 100);
		// The deck is our 10 cards, then the robot's 10, then the upcard. The stock keeps 52 − 21
		// = 31.
		seatRobotAndStart(game, "SAS3S5S7S9H2H4H6H8H0" + "D2D4D6D8D0C2C4C6C8C0" + "D7");
		assertEquals("Take the upcard or press  [Pass]", status(game));
		assertEquals("SAS3S5S7S9H2H4H6H8H0", Card.toString(game.getState().getMyPile().getCards()));
		// Each hidden card shows as two # characters.
		assertEquals("####################", Card.toString(game.getState().getHisPile().getCards()));
		assertEquals("D7", Card.toString(pile(game, PileType.CENTER_CARDS).getCards()));
		assertEquals(31, pile(game, PileType.STOCK).size());
		assertEquals(7, game.getState().getScoreToKnock()); // Oklahoma: the upcard's value
	}

	@Test
	public void passDrawFromTheStockAndTheDiscardPileAndDiscard() {
		game = table("bob", "bob1", R.id.gameTypeMax, 100);
		// After the upcard CK, the stock's top is DK for us, then S0 for the robot. Our draw
		// leaves 52 − 21 − 1 = 30.
		seatRobotAndStart(game, "SAS3S5S7S9H2H4H6H8H0" + "D2D4D6D8D0C2C4C6C8C0" + "CK" + "DK" + "S0"); // the robot draws S0 and throws D8
		click(game, R.id.button); // PASS, then the robot passes too
		waitUntil("our turn after both passed", () -> status(game).equals("Take a card from the stock"));
		tap(game, "centerCards", null); // the upcard is no longer ours to take
		// The tap changed nothing.
		assertEquals(10, game.getState().getMyPile().size());
		tap(game, "stockCards", null);
		waitUntil("the stock card", () -> game.getState().getMyPile().containsCard(Card.fromString("DK")));
		assertEquals(30, pile(game, PileType.STOCK).size());
		assertEquals("Discard a card or press  [Knock]", status(game));
		click(game, R.id.button); // KNOCK, with no discard leaving 10 points or less
		assertEquals("Knocking requres maximum 10 Points", dialogMessage());
		tap(game, "myCards", "H0");
		// Tapping a card in our hand discards it.
		assertEquals("H0", top(game.getState().getPile(PileType.CENTER_CARDS)));
		waitUntil("the robot's draw and discard", () -> status(game).equals("Take a card from the stock or the discard pile"));
		String robots = top(game.getState().getPile(PileType.CENTER_CARDS));
		tap(game, "centerCards", null);
		assertEquals(robots, top(game.getState().getMyPile()));
		// The card just taken from the discard pile cannot be discarded straight away, so the hand
		// stays at 11.
		tap(game, "myCards", robots); // not straight back
		assertEquals(11, game.getState().getMyPile().size());
		tap(game, "myCards", "SA");
		assertEquals("SA", top(game.getState().getPile(PileType.CENTER_CARDS)));
		assertEquals("Waiting for the opponent's move", status(game));
	}

	@Test
	public void aDragTheSystemCancelsOverTheDiscardPilePutsTheCardBack() {
		game = table("bob", "bob1", R.id.gameTypeMax, 100);
		seatRobotAndStart(game, "SAS3S5S7S9H2H4H6H8H0" + "D2D4D6D8D0C2C4C6C8C0" + "CK");
		tap(game, "centerCards", null);
		assertEquals("Discard a card or press  [Knock]", status(game));
		// A cancelled drag must put the card back. The discard pile stays empty, since the upcard
		// was taken.
		dragOntoTheDiscardPile(game, MotionEvent.ACTION_CANCEL);
		assertEquals(11, game.getState().getMyPile().size());
		assertEquals(0, pile(game, PileType.CENTER_CARDS).size());
		// The board's own layout must also hold all 11 cards.
		assertEquals(11, ((CardsLayout) get(game.findViewById(R.id.gameBoard), "myCards")).getCards().size());
		dragOntoTheDiscardPile(game, MotionEvent.ACTION_UP); // the same drag, let go: the card is played
		assertEquals(10, game.getState().getMyPile().size());
		assertEquals(1, pile(game, PileType.CENTER_CARDS).size());
	}

	@Test
	public void knockChoosingOneOfSeveralMeldArrangements() {
		game = table("bob", "bob1", R.id.gameTypeMax, 100);
		// The nine 7s, 8s and 9s meld as three runs or as three sets. With DK taken, knocking with
		// DK leaves DA, 1 point, and with DA leaves DK, 10 points.
		seatRobotAndStart(game, "S7S8S9H7H8H9C7C8C9DA" + "D2D4D6D8D0SQHQCKSKS2" + "DK");
		tap(game, "centerCards", null);
		click(game, R.id.button); // KNOCK
		assertEquals("Choose the card to knock with, or press  [Cancel]", status(game));
		// The button toggles: Cancel goes back to discarding, and the next press is KNOCK again.
		click(game, R.id.button);
		assertEquals("Discard a card or press  [Knock]", status(game));
		click(game, R.id.button);
		GameState state = game.getState();
		assertTrue(state.knockAvailable(Card.fromString("DK")) && state.knockAvailable(Card.fromString("DA")));
		assertFalse(state.knockAvailable(Card.fromString("S7")));
		tap(game, "myCards", "DK");
		assertEquals(View.VISIBLE, game.findViewById(R.id.meldsChoosingDialog).getVisibility());
		assertEquals("Meld choices: 2. Deadwood: 1 points", ((TextView) game.findViewById(R.id.meldChoosingTextView)).getText().toString());
		game.onNextButtonClick(null);
		game.onMeldSelectedButtonClick(null);
		assertEquals(View.GONE, game.findViewById(R.id.meldsChoosingDialog).getVisibility());
		waitUntil("the open hands", () -> state.getPhase() == GameState.Phase.SHOW);
		assertEquals("[S7C7H7, S8C8H8, S9C9H9]", state.getMyMeld().getHits().toString()); // the sets, as chosen
		assertEquals("D2D4D6D8D0SQHQCKSKS2", Card.toString(state.getHisPile().getCards()));
		assertEquals("Press  [Continue]", status(game));
	}

	@Test
	public void layOffOntoTheRobotsKnockAndSeeTheScoreTable() {
		Hall.setRobotKnocks(true);
		game = table("bob", "bob1", R.id.gameTypeMax, 100);
		// The robot melds S4–S6, H9–HJ and D2–D4, draws SA and knocks with CK, leaving SA: 1
		// point.
		seatRobotAndStart(game, "S7H8DAC3C5D7SJHKDQC9" + "S4S5S6H9H0HJD2D3D4CK" + "CQ" + "SA");
		tap(game, "centerCards", null);
		tap(game, "myCards", "HK"); // the robot draws SA and knocks with CK
		waitUntil("the robot's knock", () -> game.getState().getPhase() == GameState.Phase.SHOW);
		assertEquals("Lay off your cards on the opponent's melds, then press  [Continue]", status(game));
		assertEquals("S4S5S6H9H0HJD2D3D4SA", Card.toString(game.getState().getHisPile().getCards()));
		tap(game, "myCards", "DQ"); // fits no meld
		// S7 extends S4S5S6 and H8 extends H9H0HJ.
		tap(game, "myCards", "S7");
		tap(game, "myCards", "H8");
		assertEquals("DAC3C5D7SJDQC9CQ", Card.toString(game.getState().getMyPile().getCards()));
		click(game, R.id.button); // CONTINUE: 55 left against 1
		// Our 8 left cards count 1+3+5+7+10+10+9+10 = 55, and 55 − 1 = 54 goes to the robot.
		waitUntil("the score", () -> game.getState().getRedPlayerScores().getScoresSum() == 54);
		click(game, R.id.scoreButton);
		ScoreTable table = game.findViewById(R.id.scoreTable);
		assertEquals(View.VISIBLE, table.getVisibility());
		assertEquals("bob", ((TextView) table.findViewById(R.id.fstPlayer)).getText().toString());
		ScoreTable.ScoreRow hand = (ScoreTable.ScoreRow) ((ListView) table.findViewById(R.id.list)).getAdapter().getItem(0);
		// Hand 1: 0 for bob, 54 for the robot.
		assertEquals("Hand 1 0 54", hand.getInfo() + " " + hand.getFstScore() + " " + hand.getSecScore());
	}

	@Test
	public void ginHandsUntilTheMatchPointsThenResultsAndNewGame() {
		game = table("bob", "bob1", R.id.gameTypeGin, 30);
		// Our ten cards meld completely, and knocking with the upcard CK is gin. The robot's HA is
		// its 1 point of deadwood.
		seatRobotAndStart(game, "SAS2S3H9H0HJHQD5C5H5" + "D6D7D8C9C0CJS0SJSQHA" + "CK");
		assertEquals(0, game.getState().getScoreToKnock());
		Hall.setNextDeck("D6D7D8C9C0CJS0SJSQHA" + "SAS2S3H9H0HJHQD5C5H5" + "CK"); // the loser (the robot) deals the next hand
		gin(game);
		waitUntil("the next hand", () -> game.getState().getPile(PileType.CENTER_CARDS).size() == 1 && !game.getState().getMyPile().containsCard(new Card()));
		assertEquals(26, game.getState().getBlackPlayerScores().getScoresSum()); // gin: 25 and the robot's deadwood
		// A second gin brings us to 26 + 26 = 52, past the match's 30.
		gin(game);
		waitUntil("the results", () -> ShadowDialog.getLatestDialog() instanceof ResultsActivity);
		TextView results = ShadowDialog.getLatestDialog().findViewById(R.id.messageView);
		assertTrue(results.getText().toString().startsWith("Congratulations, you won this free game."));
		ShadowDialog.getLatestDialog().dismiss();
		assertEquals("Game over. Press  [New game]", status(game));
		click(game, R.id.button);
		assertEquals("The game has not begun yet. Press  [Start]", status(game));
		click(game, R.id.button);
		waitUntil("a new match's deal", () -> game.getState().getPile(PileType.CENTER_CARDS).size() == 1);
		// The new match starts from zero.
		assertEquals(0, game.getState().getBlackPlayerScores().getScoresSum());
	}

	/** Takes the upcard and knocks with it on a gin hand, and continues. */
	private static void gin(GameActivity game) {
		waitUntil("the upcard for us", () -> status(game).startsWith("Take the upcard"));
		tap(game, "centerCards", null);
		click(game, R.id.button); // KNOCK
		tap(game, "myCards", "CK");
		waitUntil("the open hands", () -> game.getState().getPhase() == GameState.Phase.SHOW);
		assertEquals("Press  [Continue]", status(game));
		click(game, R.id.button);
	}

	/** Invites everyone from the table (the robot comes), stacks the deck and presses START. */
	private static void seatRobotAndStart(GameActivity game, String deck) {
		game.onInviteEveryoneButtonClick(null);
		waitUntil("the robot to sit down", () -> status(game).endsWith("[Start]"));
		// Set after the robot sits and before START, which deals from it.
		Hall.setNextDeck(deck);
		click(game, R.id.button);
		waitUntil("the upcard", () -> pile(game, PileType.CENTER_CARDS).size() == 1);
	}

	/** Logs in, creates a table of the given type and points from the hall's menu, and returns its screen. */
	private static GameActivity table(String name, String password, int type, int points) {
		MainHallActivity hall = enter(name, password);
		hall.onMenuItemClick(MainHallActivity.MENU_TABLE);
		CreateTableActivity create = follow(hall, CreateTableActivity.class);
		click(create, type);
		type(create, R.id.pointsEdit, String.valueOf(points));
		type(create, R.id.timePerMoveEdit, "300");
		create.okButtonClick(null);
		// The form must have accepted the options before its result is handed on.
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
		// Robolectric does not deliver the result, so it is handed to the hall here.
		shadowOf(hall).receiveResult(new Intent(hall, CreateTableActivity.class), Activity.RESULT_OK, shadowOf(create).getResultIntent());
		GameActivity game = follow(hall, GameActivity.class);
		openBoard(game);
		return game;
	}

	private static String status(Activity game) {
		View button = game.findViewById(R.id.button);
		// The main line, then " [label]" when the button shows, as in "Press  [Invite]".
		return ((TextView) game.findViewById(R.id.mainLine)).getText() + (button.getVisibility() == View.VISIBLE ? " [" + ((TextView) button).getText() + "]" : "");
	}

	private static Pile pile(GameActivity game, PileType type) {
		return game.getState().getPile(type);
	}

	/** The message of the dialog the app shows now, which is then closed. */
	private static String dialogMessage() {
		waitUntil("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		String message = ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		return message;
	}

	private static String top(Pile pile) {
		// The top card is the pile's last one.
		return pile.get(pile.size() - 1).toString();
	}

	private static Object get(Object o, String name) {
		try {
			// getDeclaredField looks only at the object's own class, not at its superclasses.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The board as its GL thread sets it up on a device (there is no GL here: a GL that draws nothing), 800 x 480. */
	private static void openBoard(GameActivity game) {
		GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) get(game.findViewById(R.id.gameBoard), "renderer");
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(p, m, a) -> m.getReturnType() == int.class ? 0 : m.getReturnType() == boolean.class ? false : null);
		renderer.onSurfaceCreated(gl, null);
		// The 800 x 480 surface size here is what the touch code below assumes when it flips y.
		renderer.onSurfaceChanged(gl, 800, 480);
		step();
	}

	/** Drags the top card of our hand by its middle onto the discard pile, and ends the touch stream with the given action. */
	private static void dragOntoTheDiscardPile(GameActivity game, int end) {
		GameBoard board = game.findViewById(R.id.gameBoard);
		android.graphics.PointF from = ((CardsLayout) get(board, "myCards")).getLast().getPosition().getCenter();
		android.graphics.PointF to = ((CardsLayout) get(board, "centerCards")).getCenter();
		long t = android.os.SystemClock.uptimeMillis();
		// Board y grows upward, so a touch's y is 480 minus the board's y.
		board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from.x, 480 - from.y, 0));
		board.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, to.x, 480 - to.y, 0));
		// Only this last event differs between a cancelled drag and a drop.
		board.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, end, to.x, 480 - to.y, 0));
		step();
	}

	/** A double tap on a card of the board's layout (myCards, centerCards, stockCards; null: its top card), at its top left
	 * corner, which the cards laid over it leave free (the open hand's later suits lie lower, its higher ranks to the right). */
	private static void tap(GameActivity game, String layout, String card) {
		GameBoard board = game.findViewById(R.id.gameBoard);
		CardsLayout cards = (CardsLayout) get(board, layout);
		CardView view = card == null ? cards.getLast() : cards.find(Card.fromString(card));
		android.graphics.RectF r = view.getPosition().getBoundingRect();
		// One unit inside the card's top-left corner in board coordinates, where the top has the
		// larger y, then flipped for the touch.
		board.onDoubleTap(r.left + 1, 480 - (r.top - 1));
		step();
	}
}
