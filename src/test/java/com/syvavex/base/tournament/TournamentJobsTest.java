/*
 * Exercises the tournament screens from a logged-in hall: the list from the popup menu, the
 * details with their brackets, sign-up and withdraw, the room and the way back, the calculator and
 * the banner. Most tests chain openList, details and names. Each of these waits for a visible sign
 * (a non-empty adapter, a visible refresh button) before it returns, so callers can read the views
 * directly. menuItem, title and waitForDialog are public and are imported by the other test
 * classes, so changing them changes those tests as well.
 */
package com.syvavex.base.tournament;

import static com.syvavex.testing.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.vending.billing.BillingStandInActivity;
import com.syvavex.base.Messenger;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.menu.MenuView;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.Tournament;
import com.syvavex.base.utils.UIUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The tournaments list, details and brackets, sign-up and withdraw, the room, the prize calculator and the banner. */
@RunWith(RobolectricTestRunner.class)
public class TournamentJobsTest {
	@After
	public void tearDown() {
		quit();
	}

	@Test
	public void listFromTheMenuGroupsTheTournamentsByStatus() {
		// Logs in and opens the list from the hall's menu, waiting until the list has rows.
		TournamentsListActivity list = openList("alice", "alice1");
		List<String> rows = new ArrayList<>();
		ListView view = list.findViewById(R.id.tournamentsList);
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			Object item = view.getAdapter().getItem(i);
			// Section headers are not Tournament items and are recorded by toString, so the
			// expected list interleaves status names with tournament names.
			rows.add(item instanceof Tournament ? ((Tournament) item).getName() : item.toString());
		}
		assertEquals(List.of("PENDING", "Gin Quick Cup", "Sunday Open", "STARTED", "Evening Knockout",
				"FINISHED", "Weekly Classic", "Spring Double"), rows);
		// Position 3 is the STARTED header, after the PENDING header and its two tournaments.
		TextView header = (TextView) view.getAdapter().getView(3, null, view).findViewById(R.id.titleView);
		assertEquals(list.getString(R.string.tournaments_header_title_started), header.getText().toString());
		View finished = view.getAdapter().getView(6, null, view); // Weekly Classic: four players paid 1 ticket
		assertEquals(View.GONE, finished.findViewById(R.id.calculateButton).getVisibility());
		// The two prizes add up to the 4 tickets paid in: 2.80 and 1.20 are 70% and 30% of 4.
		assertEquals("1st: 2.80 Tickets", ((TextView) finished.findViewById(R.id.firstPrizeView)).getText().toString());
		assertEquals("2nd: 1.20 Tickets", ((TextView) finished.findViewById(R.id.secondPrizeView)).getText().toString());
	}

	@Test
	public void detailsShowTheBracketsOfEachPairing() {
		TournamentsListActivity list = openList("alice", "alice1");
		TournamentDetailsActivity single = details(list, "Evening Knockout");
		assertEquals("Entry fee: 2 tickets", text(single, R.id.entryFeeView));
		assertEquals(single.getString(R.string.tournaments_single_elim), text(single, R.id.pairingView));
		// The text keeps its trailing space, and the assert compares it exactly.
		assertEquals("5 min + 0 min ", text(single, R.id.timeControlView));
		assertEquals("bob", text(single, R.id.login));
		TournamentGridView winners = single.findViewById(R.id.winnersGraphView);
		assertEquals(View.VISIBLE, winners.getVisibility());
		assertEquals(2, winners.getGrid().getLevelsCount()); // four players: two matches, then the final
		assertEquals("alice", winners.getGrid().getMatches(0).get(0).getParticipant(0).name);
		assertEquals(View.VISIBLE, single.findViewById(R.id.enterRoomButton).getVisibility());

		TournamentDetailsActivity dbl = details(list, "Spring Double");
		// A double-elimination tournament gets three brackets (finals, winners, losers), and each
		// must have a grid.
		for (int id : new int[] { R.id.finalsGraphView, R.id.winnersGraphView, R.id.losersGraphView }) {
			assertNotNull(((TournamentGridView) dbl.findViewById(id)).getGrid());
		}
		TournamentGridView dblWinners = dbl.findViewById(R.id.winnersGraphView);
		// Eight places is 2 to the power 3, which gives the three levels.
		assertEquals(3, dblWinners.getGrid().getLevelsCount()); // five players fill eight places with byes
		assertEquals("alice", dblWinners.getGrid().getMatches(2).get(0).getWinner().name); // the best rating wins
		assertTrue(((TournamentGridView) dbl.findViewById(R.id.losersGraphView)).isLosersBracket());
		// This is the view from the single-elimination screen, still measured for its two-level
		// grid.
		int height = winners.getMeasuredHeight(); // laid out for four players
		winners.setGrid(dblWinners.getGrid()); // a bigger bracket replaces it
		// setGrid must lead to a new measure, and waitUntil gives the layout pass time to run.
		waitUntil("the view to take the bigger bracket's size", () -> winners.getMeasuredHeight() > height);

		TournamentDetailsActivity robin = details(list, "Weekly Classic");
		TournamentTableView table = robin.findViewById(R.id.tournamentTableGraphView);
		assertEquals(View.VISIBLE, table.getVisibility());
		Tournament.RoundRobinGrid grid = table.getGrid();
		assertEquals("alice", grid.getParticipants().get(0).name);
		// Scores are indexed by participant. grid[0][1] is 1 where the first player beat the
		// second, and grid[1][0] is the mirrored 0.
		assertEquals(Integer.valueOf(3), grid.getScores()[0]); // alice beat the three others
		assertEquals(Integer.valueOf(1), grid.getGrid()[0][1]);
		assertEquals(Integer.valueOf(0), grid.getGrid()[1][0]);
		assertEquals(View.GONE, robin.findViewById(R.id.signupButton).getVisibility());
		// Each view is measured, laid out and drawn at 800 x 800, so an exception in any draw path
		// fails the test.
		for (View v : new View[] { winners, dblWinners, dbl.findViewById(R.id.losersGraphView), dbl.findViewById(R.id.finalsGraphView), table }) {
			draw(v);
		}
	}

	@Test
	public void pendingTournamentsWithNoStartTimeSortAfterTheTimedOne() throws Exception {
		List<Tournament> list = new ArrayList<>();
		// The timed entry sits in the middle, so sorting has to move it to the front for the
		// assert to pass.
		for (String start : new String[] { null, "Jan 05 2030 8:00PM", null }) {
			// JSONObject.NULL is used because org.json's put with a Java null removes the key
			// instead of storing a null value.
			list.add(new Tournament(new JSONObject().put("Status", "P").put("Name", "Cup").put("Description", "")
					.put("TimeControl", "5/0/0").put("StartTime", start == null ? JSONObject.NULL : start).put("PairingType", 1)
					.put("Director", 1002).put("TourneyID", 600).put("EntryFee", 0).put("ExtraBonus", "0")
					.put("FirstPrizeAmt", "0").put("SecondPrizeAmt", "0")));
		}
		Tournament timed = list.get(1);
		Collections.sort(list);
		// assertSame checks identity, because the three tournaments are alike apart from the start
		// time.
		assertSame(timed, list.get(0));
	}

	@Test
	public void signUpThenWithdrawLateAfterTheWarning() {
		TournamentDetailsActivity quick = details(openList("mona", "mona1"), "Gin Quick Cup");
		TextView signup = quick.findViewById(R.id.signupButton);
		assertEquals(quick.getString(R.string.tournament_signup), signup.getText().toString());
		signup.performClick();
		waitUntil("the withdraw button", () -> quick.getString(R.string.tournament_withdraw).contentEquals(signup.getText()));
		assertTrue(names(quick).contains("mona"));

		// The same button now withdraws.
		signup.performClick(); // it starts within 15 minutes: half the fee is lost
		AlertDialog warning = waitForDialog(quick.getString(R.string.tournament_error_loose_half));
		// The positive button accepts the loss and goes on with the withdrawal.
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("the sign-up button again", () -> quick.getString(R.string.tournament_signup).contentEquals(signup.getText()));
		assertFalse(names(quick).contains("mona"));
	}

	@Test
	public void signUpWithoutTicketsProposesToBuyThem() {
		TournamentDetailsActivity quick = details(openList("tess", "tess1"), "Gin Quick Cup"); // a ticket account without tickets
		quick.findViewById(R.id.signupButton).performClick();
		AlertDialog noMoney = waitForDialog(quick.getString(R.string.tournament_error_no_money));
		noMoney.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		step();
		// OK on the no-money dialog starts the billing screen for a result, with the same request
		// code that BuyTicketsTest expects.
		assertEquals(10001, startedForResult(quick, BillingStandInActivity.class));
		// The sign-up did not go through, so the account is not among the participants.
		assertFalse(names(quick).contains("tess"));
	}

	@Test
	public void enterTheTournamentRoomAndReturnToTheHall() {
		TournamentsListActivity list = openList("alice", "alice1");
		TournamentDetailsActivity knockout = details(list, "Evening Knockout");
		knockout.findViewById(R.id.enterRoomButton).performClick();
		// The room is another MainHallActivity, which the details screen starts.
		MainHallActivity room = follow(knockout, MainHallActivity.class);
		// The room is ready once it is connected, the current player is known, the player list is
		// filled without the robot, and no progress dialog is showing.
		waitUntil("the tournament room", () -> tcp(room).isConnected() && tcp(room).getDataProvider().getCurrentPlayer() != null
				&& !players(room).isEmpty() && !players(room).contains("robot") && !UIUtils.isProgressDialogShowing());
		assertEquals(room.getString(R.string.tournament), title(menuItem(room, MainHallActivity.MENU_TOURNAMENT)));

		room.onBackPressed();
		AlertDialog leave = waitForDialog(room.getString(R.string.tournament_exit_promt));
		leave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Back in the main hall the robot is listed again, and the data provider holds no
		// tournament.
		waitUntil("the main hall with the robot", () -> tcp(room).isConnected() && players(room).contains("robot"));
		assertNull(tcp(room).getDataProvider().getTournament());
	}

	@Test
	public void prizeCalculatorOpensFromTheListCell() {
		TournamentsListActivity list = openList("alice", "alice1");
		ListView view = list.findViewById(R.id.tournamentsList);
		// Position 1 is the first tournament after the PENDING header.
		View cell = view.getAdapter().getView(1, null, view); // Gin Quick Cup: fee 5, single elimination
		cell.findViewById(R.id.calculateButton).performClick();
		TournamentCalculatorActivity calc = follow(list, TournamentCalculatorActivity.class);
		WebView web = calc.findViewById(R.id.webview);
		assertEquals("http://www.playhall.example/cgi-bin/calc.plx?fee=5&ps=1&app=1", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void bannerShowsTheTournamentStartingSoonAndOpensIt() {
		MainHallActivity hall = enter("alice", "alice1");
		TournamentCell banner = hall.findViewById(R.id.tournamentBanner);
		waitUntil("the next-tournament banner", () -> banner.getVisibility() == View.VISIBLE);
		assertEquals("Gin Quick Cup", ((TextView) banner.findViewById(R.id.nameView)).getText().toString());
		// Minutes of one or two digits, then m:, then two digits of seconds, for example 9m:05.
		assertTrue(((TextView) banner.findViewById(R.id.startsInView)).getText().toString().matches("\\d{1,2}m:\\d\\d"));
		banner.performClick();
		TournamentDetailsActivity details = follow(hall, TournamentDetailsActivity.class);
		// The details screen opened by the banner is filled once a known participant appears.
		waitUntil("the participants", () -> names(details).contains("pat"));
	}

	// --- helpers

	public static TournamentsListActivity openList(String name, String password) {
		// Logs in, opens the list from the hall's menu and returns it once its adapter has rows.
		MainHallActivity hall = enter(name, password);
		menuItem(hall, MainHallActivity.MENU_TOURNAMENT).performClick();
		TournamentsListActivity list = follow(hall, TournamentsListActivity.class);
		ListView view = list.findViewById(R.id.tournamentsList);
		waitUntil("the tournaments", () -> view.getAdapter().getCount() > 0);
		return list;
	}

	/** Opens the screen's menu (the MENU key) and returns one of its items, or null when it is not shown. */
	public static View menuItem(Activity hall, int id) {
		// The MENU key is sent only when no popup is showing, so a menu that is already open is
		// searched as it is.
		PopupWindow open = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (open == null || !open.isShowing()) {
			hall.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		}
		// The popup's content is a group of rows whose children must all be MenuView.MenuItem. Any
		// other child makes the cast throw.
		ViewGroup rows = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		for (int r = 0; r < rows.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) rows.getChildAt(r);
			for (int i = 0; i < row.getChildCount(); i++) {
				if (((MenuView.MenuItem) row.getChildAt(i)).getItemId() == id) {
					return row.getChildAt(i);
				}
			}
		}
		return null;
	}

	/**
	 * Child 1 of a menu item is taken as its label, so this depends on the item's layout.
	 */
	public static String title(View item) {
		return ((TextView) ((ViewGroup) item).getChildAt(1)).getText().toString();
	}

	/** Taps a tournament in the list and waits for its brackets. */
	static TournamentDetailsActivity details(TournamentsListActivity list, String name) {
		// Clicks the first row whose Tournament has this exact name. Headers are skipped by the
		// instanceof check.
		ListView view = list.findViewById(R.id.tournamentsList);
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			Object item = view.getAdapter().getItem(i);
			if (item instanceof Tournament && name.equals(((Tournament) item).getName())) {
				shadowOf(view).performItemClick(i);
				TournamentDetailsActivity details = follow(list, TournamentDetailsActivity.class);
				// The refresh button becomes visible once the brackets are shown, and callers read
				// the views only after that.
				waitUntil("the brackets", () -> details.findViewById(R.id.refreshButton).getVisibility() == View.VISIBLE);
				return details;
			}
		}
		// Reached only when no row matches the name.
		throw new AssertionError("no tournament " + name);
	}

	static List<String> names(TournamentDetailsActivity details) {
		// This waits again because callers read the names right after sign-up and withdraw clicks,
		// which reload the screen.
		waitUntil("the brackets", () -> details.findViewById(R.id.refreshButton).getVisibility() == View.VISIBLE);
		List<String> names = new ArrayList<>();
		ViewGroup participants = details.findViewById(R.id.participantsContainer);
		// Counting starts at 1, so the container's first child is not read as a participant.
		for (int i = 1; i < participants.getChildCount(); i++) {
			names.add(((TextView) participants.getChildAt(i).findViewById(R.id.player_name)).getText().toString());
		}
		return names;
	}

	static List<String> players(MainHallActivity hall) {
		List<String> names = new ArrayList<>();
		// Lists the names of the players the hall's data provider holds now.
		for (Player p : tcp(hall).getDataProvider().getPlayersList()) names.add(p.getName());
		return names;
	}

	public static AlertDialog waitForDialog(String message) {
		// Only the latest alert dialog is checked. It must be showing, and its message must equal
		// the given text exactly.
		waitUntil("a dialog: " + message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& message.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The request code the activity started the given one with (the started activities are queued app-wide). */
	public static int startedForResult(Activity from, Class<?> cls) {
		// Drains the queue of started-for-result activities until one matches. Intents before the
		// match are used up, and a null ends the loop.
		for (ShadowActivity.IntentForResult next; (next = shadowOf(from).getNextStartedActivityForResult()) != null;) {
			if (next.intent.getComponent() != null && cls.getName().equals(next.intent.getComponent().getClassName())) {
				return next.requestCode;
			}
		}
		throw new AssertionError(cls.getSimpleName() + " not started");
	}

	static void draw(View v) {
		// Exact 800 x 800 specs give the view a fixed size, whatever its parent would have given
		// it.
		v.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 800, 800);
		v.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(800, 800, android.graphics.Bitmap.Config.ARGB_8888)));
	}
}
