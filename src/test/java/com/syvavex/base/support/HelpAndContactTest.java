/*
 * Drives the help screen, the web-view screen and the contact form through Robolectric, starting
 * from a hall reached with the shared AppDriver helpers, and calls quit after each test. The help
 * tests read the bundled help page from the assets, pass each of its href links to the page's
 * WebViewClient, and record which links start an activity and which load in place. The contact
 * tests use Hall to cut the connection or to read back the support tickets that were submitted.
 * The last test checks CenteredListView by itself, inflated with no activity.
 */
package com.syvavex.base.support;

import static com.syvavex.base.tournament.TournamentJobsTest.waitForDialog;
import static com.syvavex.testing.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.syvavex.base.GameConfig;
import com.syvavex.base.R;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.standin.Hall;
import com.zenberel.utils.CenteredListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Help pages and their links, web pages by syvavex.showweb:// links, and the contact-us form. */
@RunWith(RobolectricTestRunner.class)
public class HelpAndContactTest {
	@After
	public void tearDown() {
		// This runs after every test, passed or failed, as JUnit's @After does.
		quit();
	}

	@Test
	public void helpFromTheHallHandlesEveryLinkOfItsPage() throws Exception {
		// help() taps the hall's help button and follows the activity it starts, so the page
		// checked here is the one the hall opens.
		HelpAcitivity help = help(enter("alice", "alice1"));
		WebView web = help.findViewById(R.id.webview);
		// The URL pins the en folder, and the link loop below resolves every relative link against
		// that folder.
		String page = shadowOf(web).getLastLoadedUrl();
		assertEquals("file:///android_asset/help/en/help.html", page);
		WebViewClient client = shadowOf(web).getWebViewClient();
		List<String> opened = new ArrayList<>();
		// links() returns every href value in page order, duplicates included, so the expected
		// list at the end is also in page order.
		for (String link : links(help, "help/en/help.html")) {
			String url = "file:///android_asset/help/en/" + link;
			// True means the client handled the link itself. The started intent is popped from the
			// queue, so each handled link reads its own intent.
			if (client.shouldOverrideUrlLoading(web, url)) {
				Intent next = shadowOf(help).getNextStartedActivity();
				// An explicit intent is recorded by its short class name and an implicit one by
				// its action and data. A SEND intent with no data comes out as "... SEND null",
				// because concatenation prints a null data string as null.
				opened.add(link + " " + (next.getComponent() != null ? next.getComponent().getShortClassName() : next.getAction() + " " + next.getDataString()));
			} else { // a page of its own: it must be there
				// open throws when the asset is missing, which fails the test. close releases the
				// stream.
				help.getAssets().open("help/en/" + link).close();
			}
		}
		// List equality checks both the count and the order: exactly these four links leave the
		// page, and the ladder link carries the current session from HTTPClient.
		assertEquals(List.of("ladder.html android.intent.action.VIEW https://www.beta-portal.example/cgi-bin/ladder.plx?gid=3&partner=AA&a_usr=alice&a_sid="
				+ com.syvavex.base.httpserver.HTTPClient.getInstance().getSession(),
				"contact_us.html com.syvavex.base.support.ContactUsActivity",
				"send_mail.html android.intent.action.SEND null",
				"privacy_policy.html android.intent.action.VIEW https://www.gameclubusa.com/privacy2.html?lang=en"), opened);
	}

	@Test
	public void showwebLinkOpensItsPageInTheWebViewScreen() {
		// The app is started without a login, which is enough to resolve the link and show the
		// page.
		startApp();
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("syvavex.showweb://http://www.playhall.example/news.html"));
		List<String> handlers = new ArrayList<>();
		// The package manager matches the custom scheme against the manifest's intent filters, so
		// this checks that WebViewActivity is registered for it.
		for (ResolveInfo info : org.robolectric.RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(link, 0)) {
			handlers.add(info.activityInfo.name);
		}
		assertTrue(handlers.contains(WebViewActivity.class.getName()));
		// The screen loads only the address that follows the scheme prefix, as the next assert
		// shows.
		WebViewActivity page = show(WebViewActivity.class, link);
		WebView web = page.findViewById(R.id.webview);
		assertEquals("http://www.playhall.example/news.html", shadowOf(web).getLastLoadedUrl());
		// A contact_us.html link is intercepted on this host and opens the contact form. more.html
		// returns false, so the WebView loads it itself.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.playhall.example/contact_us.html"));
		assertEquals(ContactUsActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.playhall.example/more.html"));
		// The check stops at "?", so the query parameters are not pinned here.
		for (String hall : List.of("ladder", "forum")) { // the hall's pages with the session, over https
			assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.playhall.example/" + hall + ".html"));
			assertTrue(shadowOf(page).getNextStartedActivity().getDataString().startsWith("https://www.playhall.example/cgi-bin/" + hall + ".plx?"));
		}
	}

	@Test
	public void contactUsWithoutAConnectionLetsTheTopicPickerCloseEmpty() {
		startApp();
		waitUntil("the game config", () -> GameConfig.getCurrentConfig().hasCache()); // loaded while the hall is there, as the tests after this one need it
		Hall.stop(); // no connection: the topics do not load, and the form stays open
		// With a null active network the connectivity manager reports no connection, on top of the
		// stopped Hall.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ContactUsActivity contact = show(ContactUsActivity.class, new Intent(Intent.ACTION_MAIN));
		// The connection error shows first and is dismissed, so that the topic field can be
		// tapped.
		waitForDialog(contact.getString(R.string.login_connection_error)).dismiss();
		TextView topic = contact.findViewById(R.id.topicEdit);
		topic.performClick();
		// With no topics loaded, OK on the picker must leave the field blank. step() runs the
		// pending work before the field is read.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		step();
		assertEquals("", topic.getText().toString());
	}

	@Test
	public void contactUsRefusesAnEmptyCommentThenSendsTheFormWithTheLog() throws Exception {
		HelpAcitivity help = help(enter("alice", "alice1"));
		WebView web = help.findViewById(R.id.webview);
		// The return value is ignored: the call is made so that the client starts the contact
		// activity, which follow then picks up.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/help/en/contact_us.html");
		ContactUsActivity contact = follow(help, ContactUsActivity.class);
		TextView name = contact.findViewById(R.id.nameEdit), topic = contact.findViewById(R.id.topicEdit);
		// The name and e-mail fill in after the form opens, so the test waits on the name before
		// it reads the e-mail.
		waitUntil("the form's name and e-mail", () -> "Alice Archer".contentEquals(name.getText()));
		assertEquals("alice@mail.example", ((TextView) contact.findViewById(R.id.emailEdit)).getText().toString());

		topic.performClick(); // the topic picker: OK takes the first topic
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		step();
		assertEquals("Technical problem", topic.getText().toString());
		contact.findViewById(R.id.submitButton).performClick();
		// A form with an empty comment is refused with this dialog before anything is sent.
		AlertDialog error = waitForDialog(contact.getString(R.string.contact_us_please_fill_in_your_comment));
		error.dismiss();

		type(contact, R.id.commentEdit, "The cards do not show.");
		// Counting the tickets first keeps the check independent of tickets left by earlier tests.
		int before = Hall.supportTickets().size();
		contact.findViewById(R.id.submitButton).performClick();
		waitForDialog(contact.getString(R.string.contact_us_submitted));
		List<Map<String, String>> tickets = Hall.supportTickets();
		assertEquals(before + 1, tickets.size());
		Map<String, String> sent = tickets.get(tickets.size() - 1);
		assertEquals("The cards do not show.", sent.get("Your_Comments"));
		assertEquals("alice", sent.get("usr"));
		// The first topic, chosen above, goes out as category 1.
		assertEquals("1", sent.get("category"));
		assertTrue(sent.get("log").contains("alice")); // the session's own log lines
	}

	@Test
	public void topicPickerFlungBeforeItHasItsTopicsStops() {
		CenteredListView picker = LayoutInflater.from(RuntimeEnvironment.getApplication())
				.inflate(R.layout.centered_list_layout, null).findViewById(R.id.yearPicker);
		// A fixed cell height and a non-infinite list, with no adapter set, so the fling has
		// nothing to scroll.
		picker.setCellHeight(48);
		picker.setInfinite(false); // as the contact form's topic picker is, here before any setAdapter
		picker.fling(2000);
		// Idling the main looper runs the fling's queued frames. The scroll must still be 0
		// afterwards.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, picker.getScrollY());
	}

	/**
	 * Taps the hall's help button and returns the help screen it starts.
	 */
	private static HelpAcitivity help(MainHallActivity hall) {
		click(hall, R.id.helpButton);
		return follow(hall, HelpAcitivity.class);
	}

	/**
	 * Collects the quoted value of each href="..." in the asset. A single-quoted href is not
	 * matched.
	 */
	private static List<String> links(HelpAcitivity help, String asset) throws Exception {
		List<String> links = new ArrayList<>();
		try (Scanner in = new Scanner(help.getAssets().open(asset), "UTF-8")) {
			// The delimiter \A matches only at the start of the input, so next() returns the whole
			// file as one string. An empty asset would make next() throw.
			Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(in.useDelimiter("\\A").next());
			while (m.find()) links.add(m.group(1));
		}
		return links;
	}
}
