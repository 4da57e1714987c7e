/*
 * Tests joining a table from the hall list. Each test has Hall open a table and find its row with
 * rowOf. The row is then tapped to get the join dialog, or its quick seat button is pressed. A
 * free table seats us opposite the robot with a Start button. Watching shows both seated names on
 * the clocks. A paid table goes through the terms screen, which joins on accept and does nothing
 * on decline. A paid table whose cost is above the balance shows a too-poor dialog instead of the
 * terms screen. rowOf is public and static, and the ladder test uses it too.
 */
package com.syvavex.base.mainhall;

import static com.syvavex.testing.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.authorization.TermsActivity;
import com.syvavex.base.model.BaseTable;
import com.syvavex.ginrummy.game.GameActivity;
import com.syvavex.standin.Hall;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;


/** Joining a table from the hall: to play, to watch, and a paid table through the terms screen. */
@RunWith(RobolectricTestRunner.class)
public class TableJoinTest {
	/**
	 * Stays -1 unless a test opens a table, so tearDown closes only a table that was actually
	 * opened.
	 */
	private int tid = -1;

	@After
	public void tearDown() {
		quit();
		if (tid >= 0) Hall.closeTable(tid);
	}

	/** The hall's row of the table once it is listed. */
	public static int rowOf(MainHallActivity hall, int tid) {
		ListView list = hall.findViewById(R.id.listView);
		// A one-element array is used because the lambda cannot assign a local variable. The value
		// stays -1 only if the wait ends without a match.
		final int[] row = { -1 };
		waitUntil("the table in the hall's list", () -> {
			// ListView positions count header rows, so the index found here matches
			// list.getAdapter(), which also counts them. Items that are not tables are skipped.
			for (int i = 0; i < list.getCount(); i++) {
				Object item = list.getItemAtPosition(i);
				if (item instanceof BaseTable && ((BaseTable) item).getTid() == tid) {
					row[0] = i;
					return true;
				}
			}
			return false;
		});
		return row[0];
	}

	/** Presses the quick seat button of the table's row. */
	private static void quickSeat(MainHallActivity hall, int tid) {
		ListView list = hall.findViewById(R.id.listView);
		int row = rowOf(hall, tid);
		// The quick seat button is the white play button of the row.
		list.getAdapter().getView(row, null, list).findViewById(R.id.whitePlayButton).performClick();
	}

	/**
	 * clock is the id of a clock view that holds a name label, and the text of that label is
	 * returned.
	 */
	private static String name(GameActivity game, int clock) {
		return ((TextView) game.findViewById(clock).findViewById(R.id.name)).getText().toString();
	}

	/** Taps the table's row and returns the join dialog's choices (play, watch). */
	private static ViewGroup joinDialog(MainHallActivity hall, int tid) {
		ListView list = hall.findViewById(R.id.listView);
		int row = rowOf(hall, tid);
		// The row's position is passed as both the position and the id of the click.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return (ViewGroup) shadowOf(dialog).getView();
	}

	@Test
	public void playFromTheTableRowSeatsUsOppositeTheRobot() {
		MainHallActivity hall = enter("bob", "bob1");
		// Only the robot is seated, so joining to play fills the second seat.
		tid = Hall.openTable(0, "robot");
		joinDialog(hall, tid).getChildAt(0).performClick();
		GameActivity game = follow(hall, GameActivity.class);
		waitUntil("both seats taken", () -> tcp(game).getDataProvider().getMyTable().isAllPlaying());
		assertEquals(View.VISIBLE, game.findViewById(R.id.button).getVisibility());
		// With both seats taken, the button must be visible and show the start text.
		assertEquals(game.getString(R.string.BTN_START), ((TextView) game.findViewById(R.id.button)).getText().toString());
	}

	@Test
	public void watchFromTheJoinDialogShowsBothPlayers() {
		MainHallActivity hall = enter("bob", "bob1");
		// Two players are seated, so the join dialog's watch choice is used.
		tid = Hall.openTable(0, "robot", "sam");
		joinDialog(hall, tid).getChildAt(1).performClick();
		GameActivity game = follow(hall, GameActivity.class);
		assertTrue(tcp(game).getDataProvider().getMyTable().getGameState().imWatching());
		// The first seated player, robot, is shown on the bottom clock and the second, sam, on the
		// top clock.
		assertEquals("robot", name(game, R.id.bottomClock));
		assertEquals("sam", name(game, R.id.topClock));
	}

	@Test
	public void paidTableJoinsOnceTheTermsAreAccepted() {
		MainHallActivity hall = enter("mona", "mona1");
		// Quick seat at this paid table opens the terms screen rather than the too-poor dialog, so
		// this amount is within mona's balance.
		tid = Hall.openTable(10, "robot");
		quickSeat(hall, tid);
		TermsActivity terms = follow(hall, TermsActivity.class);
		button(terms, terms.getString(R.string.MB_ACCEPT)).performClick();
		GameActivity game = follow(terms, GameActivity.class);
		waitUntil("both seats taken", () -> tcp(game).getDataProvider().getMyTable().isAllPlaying());
		// Accepting the terms finishes the terms screen after the game screen is started.
		assertTrue(terms.isFinishing());
	}

	@Test
	public void paidTableDeclinedAtTheTermsIsNotJoined() {
		MainHallActivity hall = enter("mona", "mona1");
		tid = Hall.openTable(10, "robot");
		quickSeat(hall, tid);
		TermsActivity terms = follow(hall, TermsActivity.class);
		button(terms, terms.getString(R.string.MB_DECLINE)).performClick();
		assertTrue(terms.isFinishing());
		// Forty steps give any late join or screen start time to show up before the checks below.
		for (int i = 0; i < 40; i++) {
			step();
		}
		assertNull(shadowOf(terms).getNextStartedActivity());
		assertNull(tcp(hall).getDataProvider().getMyTable());
		// The robot's seat alone must stay filled, so the table is not fully seated.
		assertFalse(tcp(hall).getDataProvider().getTable(tid).isAllPlaying());
	}

	@Test
	public void paidTableAboveTheBalanceOffersTicketsInsteadOfTheTerms() {
		MainHallActivity hall = enter("mona", "mona1");
		tid = Hall.openTable(300, "robot"); // 150 tickets a player, mona has 100
		quickSeat(hall, tid);
		// The too-poor dialog may appear only after a later step, so the test waits for any
		// showing dialog.
		waitUntil("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(hall.getString(R.string.join_table_too_poor), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Dismissing the dialog must start no activity and leave us without a table.
		assertNull(shadowOf(hall).getNextStartedActivity());
		assertNull(tcp(hall).getDataProvider().getMyTable());
	}
}
