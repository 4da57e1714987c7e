/*
 * Tests the main hall list. As Hall brings players in and out, their names and tables must appear
 * and disappear. Clicking the column headers sorts tables and players, and each further click
 * reverses the order. Pressing back and confirming logout clears the HTTP client's user and
 * session and goes to the login screen. The helpers unwrap the list's adapter and read names in
 * display order, so every assertion works on that order. tearDown sends pat and mona away after
 * every test, because the tests that bring them in rely on that.
 */
package com.syvavex.base.mainhall;

import static com.syvavex.testing.AppDriver.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.authorization.LoginActivity;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;
import com.syvavex.base.utils.UIUtils;
import com.syvavex.standin.Hall;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainHallTest {
	/**
	 * Both visitors are sent away whether or not a test brought them in, so no test inherits
	 * another's players or tables.
	 */
	@After
	public void tearDown() {
		Hall.visit("pat", false);
		Hall.visit("mona", false);
		quit();
	}

	/**
	 * The ListView wraps the hall adapter in a HeaderViewListAdapter because it has header views.
	 * The unwrapped adapter gives the player and table lists without the header rows.
	 */
	private static MainHallAdapter adapter(MainHallActivity hall) {
		return (MainHallAdapter) ((HeaderViewListAdapter) ((ListView) hall.findViewById(R.id.listView)).getAdapter()).getWrappedAdapter();
	}

	/**
	 * Returns player names in the adapter's current order, so indexOf reflects the sort.
	 */
	private static List<String> players(MainHallActivity hall) {
		List<String> names = new ArrayList<>();
		for (Player p : adapter(hall).getPlayers()) {
			names.add(p.getName());
		}
		return names;
	}

	/** The owners of the tables in the order the hall lists them. */
	private static List<String> owners(MainHallActivity hall) {
		List<String> names = new ArrayList<>();
		for (BaseTable t : adapter(hall).getTables()) {
			// A table with no white player gives "", so each owner keeps its list position and
			// indexOf still works.
			names.add(t.getWhitePlayer() == null ? "" : t.getWhitePlayer().getName());
		}
		return names;
	}

	@Test
	public void hallShowsPlayersComingAndGoing() {
		MainHallActivity hall = login("alice", "alice1");
		Hall.visit("pat", true);
		// Both the player list and the tables list must pick up pat's arrival, and then his
		// leaving.
		waitUntil("pat and the table in the hall", () -> players(hall).contains("pat") && owners(hall).contains("pat"));
		Hall.visit("pat", false);
		waitUntil("pat and the table gone", () -> !players(hall).contains("pat") && !owners(hall).contains("pat"));
	}

	@Test
	public void headersSortTablesAndPlayers() {
		MainHallActivity hall = login("alice", "alice1");
		Hall.visit("pat", true);
		Hall.visit("mona", true);
		waitUntil("both tables", () -> owners(hall).contains("pat") && owners(hall).contains("mona"));
		// Before any header is clicked, pat's table is listed before mona's. The first click
		// reverses that and the second click restores it.
		assertTrue(owners(hall).indexOf("pat") < owners(hall).indexOf("mona"));
		click(hall, R.id.white_name_header);
		assertTrue(owners(hall).indexOf("mona") < owners(hall).indexOf("pat"));
		click(hall, R.id.white_name_header);
		assertTrue(owners(hall).indexOf("pat") < owners(hall).indexOf("mona"));

		click(hall, R.id.player_rate_header); // mona 1530, pat 1555, alice 1620
		List<String> names = players(hall);
		// Ascending by rating: mona (1530), then pat (1555), then alice (1620). The second click
		// below gives the descending order.
		assertTrue(names.indexOf("mona") < names.indexOf("pat") && names.indexOf("pat") < names.indexOf("alice"));
		click(hall, R.id.player_rate_header);
		names = players(hall);
		assertTrue(names.indexOf("alice") < names.indexOf("pat") && names.indexOf("pat") < names.indexOf("mona"));
	}

	@Test
	public void logoutClearsTheSessionAndShowsTheLoginForm() {
		MainHallActivity hall = login("bob", "bob1");
		// Waits for the loading progress dialog to close, so the back press goes to the loaded
		// hall.
		waitUntil("the hall to load", () -> !UIUtils.isProgressDialogShowing());
		hall.onBackPressed();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(hall.getString(R.string.logout_message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the work started by the logout confirmation run before the session is checked.
		step();
		assertNull(HTTPClient.getInstance().getUser());
		assertNull(HTTPClient.getInstance().getSession());
		assertEquals(LoginActivity.class.getName(), nextStarted(hall).getComponent().getClassName());
		assertTrue(hall.isFinishing());
	}
}
