/*
 * Tests the ladder info screen that opens from a ladder table's row in the hall, and the top
 * players screen. The first test logs in, has Hall open a table with one robot seated, and taps
 * the free seat. It then checks the rank shown for each seated player and the intents that the
 * Ladder and Forum buttons start. The second test checks that the top players screen stays open
 * after its page fails to download. The tid field links each test to tearDown, so any table a test
 * opened is closed after it.
 */
package com.syvavex.base.highscore;

import static com.syvavex.base.mainhall.TableJoinTest.rowOf;
import static com.syvavex.testing.AppDriver.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syvavex.base.Game;
import com.syvavex.base.R;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.Player;
import com.syvavex.standin.Hall;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LadderInfoTest {
	/**
	 * Stays -1 unless a test opens a table, so tearDown closes a table only when one was opened.
	 */
	private int tid = -1;

	@After
	public void tearDown() {
		quit();
		// The table is closed only after quit(), so the app is shut down before its table goes
		// away.
		if (tid >= 0) Hall.closeTable(tid);
	}

	@Test
	public void aLadderTablesRowShowsTheRanksOfThePlayersAtHandFromTheServer() {
		MainHallActivity hall = enter("alice", "alice1");
		DataProvider data = tcp(hall).getDataProvider();
		tid = Hall.openTable(0, true, "robot");
		ListView list = hall.findViewById(R.id.listView);
		// rowOf waits until the table is listed. Passing a null convertView makes the adapter
		// build a fresh row view to inspect.
		View row = list.getAdapter().getView(rowOf(hall, tid), null, list);
		TextView free = row.findViewById(R.id.black_rate), taken = row.findViewById(R.id.white_rate);
		// The robot may sit on either side, so whichever rate label shows the ladder text is taken
		// as the free seat. If neither shows it, the taken label is picked and the next assertion
		// fails.
		TextView seat = hall.getString(R.string.MB_LADDER).contentEquals(free.getText()) ? free : taken;
		assertEquals(hall.getString(R.string.MB_LADDER), seat.getText().toString()); // the free seat of a ladder table
		seat.performClick();
		LadderInfoActivity ladder = follow(hall, LadderInfoActivity.class);
		BaseTable table = data.getTable(tid); // the robot, seated alone
		// Only one seat is filled, so the robot is whichever player is not null.
		Player robot = table.getWhitePlayer() != null ? table.getWhitePlayer() : table.getBlackPlayer(), me = data.getCurrentPlayer();
		View players = ladder.findViewById(R.id.players_container);
		// Each player's rank label is found by the position tag prefix followed by that player's
		// pid.
		TextView robotRank = players.findViewWithTag(LadderInfoActivity.TAG_PLAYER_POSITION_PREFIX + robot.getPid());
		TextView myRank = players.findViewWithTag(LadderInfoActivity.TAG_PLAYER_POSITION_PREFIX + me.getPid());
		// The ranks come from the server, so the checks below run only once our own rank label has
		// become visible.
		waitUntil("the ranks", () -> myRank.getVisibility() == View.VISIBLE);
		assertEquals(ladder.getString(R.string.ladder_rank_none), robotRank.getText().toString()); // robots are not on the ladder
		// A ranked player is shown as '#' and digits, for example "#12".
		assertTrue(myRank.getText().toString().matches("#\\d+"));
		// Any '$' in the name label is dropped before comparing, so only the bare name has to
		// equal alice.
		assertEquals("alice", ((TextView) players.findViewWithTag("username_" + me.getPid())).getText().toString().replace("$", ""));
		button(ladder, "Ladder").performClick(); // the hall's ladder page of this game
		// The address must carry this game's id as the first query parameter, with more parameters
		// after it.
		assertTrue(nextStarted(ladder).getDataString().startsWith("https://www.tablehall.example/cgi-bin/ladder.plx?gid=" + Game.getInstance().getGameId() + "&"));
		button(ladder, "Forum").performClick();
		assertTrue(nextStarted(ladder).getDataString().startsWith("https://www.tablehall.example/cgi-bin/forum.plx?"));
	}

	@Test
	public void topPlayersWhosePageDidNotDownloadStaysOpenWhenASectionIsTapped() {
		MainHallActivity hall = enter("alice", "alice1");
		TopPlayersActivity top = show(TopPlayersActivity.class, new Intent(hall, TopPlayersActivity.class));
		// The page download fails, so the test waits for a dialog whose message is the try_again
		// string.
		waitUntil("the download error", () -> dialog().isShowing() && top.getString(R.string.try_again).equals(com.syvavex.testing.Screens.messageOf(dialog())));
		dialog().dismiss();
		button(top, "Free games").performClick(); // the stand-in has no top players page
		// Tapping a section after the failed download must not finish the activity.
		assertFalse(top.isFinishing());
	}
}
