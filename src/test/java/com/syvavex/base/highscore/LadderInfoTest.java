package com.syvavex.base.highscore;

import static com.syvavex.base.tournament.TournamentJobsTest.enter;
import static com.syvavex.testing.AppDriver.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.Player;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LadderInfoTest {
	@After
	public void tearDown() {
		quit();
	}

	@Test
	public void ranksOfThePlayersAtHandComeFromTheServer() {
		MainHallActivity hall = enter("alice", "alice1");
		DataProvider data = tcp(hall).getDataProvider();
		waitUntil("the robot in the hall", () -> robot(data) != null);
		Player robot = robot(data), me = data.getCurrentPlayer();
		// as a ladder table's row opens it for the player seated there
		Intent intent = new Intent(hall, LadderInfoActivity.class).putExtra("intent_param_other_player_id", String.valueOf(robot.getPid()));
		LadderInfoActivity ladder = show(LadderInfoActivity.class, intent);
		View players = ladder.findViewById(R.id.players_container);
		TextView robotRank = players.findViewWithTag(LadderInfoActivity.TAG_PLAYER_POSITION_PREFIX + robot.getPid());
		TextView myRank = players.findViewWithTag(LadderInfoActivity.TAG_PLAYER_POSITION_PREFIX + me.getPid());
		waitUntil("the ranks", () -> myRank.getVisibility() == View.VISIBLE);
		assertEquals(ladder.getString(R.string.ladder_rank_none), robotRank.getText().toString()); // robots are not on the ladder
		assertTrue(myRank.getText().toString().matches("#\\d+"));
		assertEquals("alice", ((TextView) players.findViewWithTag("username_" + me.getPid())).getText().toString().replace("$", ""));
	}

	private static Player robot(DataProvider data) {
		for (Player p : data.getPlayersList()) {
			if ("robot".equals(p.getName())) return p;
		}
		return null;
	}
}
