package com.syvavex.base.purchaseUtils;

import static com.syvavex.base.tournament.TournamentJobsTest.menuItem;
import static com.syvavex.base.tournament.TournamentJobsTest.title;
import static com.syvavex.testing.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;
import com.android.vending.billing.BillingStandInActivity;
import com.syvavex.base.Mode;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.mainhall.MainHallActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Buying tickets from the main hall's menu: the billing stand-in answers unpaid unless the test says otherwise. */
@RunWith(RobolectricTestRunner.class)
public class BuyTicketsTest {
	@After
	public void tearDown() {
		// The paid flag is static and outlives the test, so it goes back to unpaid before the next
		// test buys anything.
		BillingStandIn.setPaid(false);
		quit();
	}

	@Test
	public void unpaidPurchaseFromTheMenuCreditsNothing() {
		MainHallActivity hall = enter("alice", "alice1");
		assertEquals(Mode.FULL, Mode.getCurrentMode());
		assertEquals(hall.getString(R.string.tournaments), title(menuItem(hall, MainHallActivity.MENU_TOURNAMENT)));
		TextView tickets = hall.findViewById(R.id.ticketLabel); // the game server's balance, as the web hall's
		waitUntil("the tickets in the hall", () -> tickets.getText().toString().equals(String.valueOf(HTTPClient.getInstance().currentUserInfo.accountBalance)));
		HTTPClient.getInstance().currentUserInfo.accountBalance = 0f; // were tickets credited, a refresh would show them
		buy(hall);
		// When nothing should happen there is nothing to wait for, so twenty steps give any
		// refresh a purchase might start time to land before the checks.
		for (int i = 0; i < 20; i++) {
			step();
		}
		// Still zero, and the change flag still unset: the unpaid answer started no balance
		// refresh.
		assertEquals(Float.valueOf(0f), HTTPClient.getInstance().currentUserInfo.accountBalance);
		assertFalse(HTTPClient.getInstance().didBalanceChange());
		assertFalse(hall.isFinishing());
	}

	@Test
	public void paidPurchaseRefreshesTheBalance() {
		MainHallActivity hall = enter("alice", "alice1");
		HTTPClient.getInstance().currentUserInfo.accountBalance = 0f; // the client has not heard of the new tickets yet
		BillingStandIn.setPaid(true);
		buy(hall);
		waitUntil("the balance from the server", () -> HTTPClient.getInstance().didBalanceChange());
		assertTrue(HTTPClient.getInstance().currentUserInfo.accountBalance > 0);
	}

	/** Buy tickets from the menu; the purchase screen answers, and the system hands its result back to the hall. */
	private static void buy(MainHallActivity hall) {
		menuItem(hall, MainHallActivity.MENU_TICKET).performClick();
		ShadowActivity.IntentForResult request = shadowOf(hall).getNextStartedActivityForResult();
		assertEquals(BillingStandInActivity.class.getName(), request.intent.getComponent().getClassName());
		// The no-tickets sign-up in TournamentJobsTest asserts this same request code.
		assertEquals(10001, request.requestCode);
		Activity store = show(BillingStandInActivity.class, request.intent);
		// The purchase screen finishes as soon as it is shown; its result can only be read once it
		// has.
		assertTrue(store.isFinishing());
		Intent answer = shadowOf(store).getResultIntent();
		// Robolectric does not deliver the result itself, so it is handed to the hall here, with
		// the request's own intent.
		shadowOf(hall).receiveResult(request.intent, shadowOf(store).getResultCode(), answer);
	}
}
