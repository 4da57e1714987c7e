/*
 * Tests the account hub and the screens it opens, driving each one through its form. The hub
 * helper logs in, waits until the hall knows the current player, opens the hub from the name
 * label, and waits until it shows the login. Each later test depends on that order. Changes made
 * in a sub-screen are checked by waiting until the hub's labels show them. Refusals are checked by
 * dismissing the dialog with the expected message. The icon tests feed a generated 248 by 248 PNG
 * through a stubbed content URI. The statement test picks dates through the screen's date pickers.
 * The cash-out test walks from the form to a pending request and back.
 */
package com.syvavex.base.manageaccount;

import static com.syvavex.testing.AppDriver.*;
import static com.syvavex.testing.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.syvavex.base.R;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.Avatar;
import com.syvavex.base.model.Player;
import com.syvavex.base.support.WebViewActivity;
import com.syvavex.standin.Hall;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;

/** Jobs 26 to 28: the account hub and each change it opens, the balance statement, the cash-out request. */
@RunWith(RobolectricTestRunner.class)
public class ManageAccountTest {
	@After
	public void tearDown() {
		quit();
	}

	/** Logs in and opens the hub from the hall's name label, once it shows the account. */
	private static ManageAccountActivity hub(String name, String password) {
		logIn(name, password);
		MainHallActivity hall = opened(MainHallActivity.class);
		// The name label is clicked only after the current player is known, and then the hub is
		// waited on until its login label ends with the name.
		waitUntil("the server to tell who we are", () -> tcp(hall).getDataProvider().getCurrentPlayer() != null);
		click(hall, R.id.userNameLabel);
		ManageAccountActivity hub = opened(ManageAccountActivity.class);
		waitUntil("the account", () -> text(hub, R.id.loginView).endsWith(name));
		return hub;
	}

	@Test
	public void nameLoginAndEmailChangesShowInTheHub() {
		ManageAccountActivity hub = hub("lena", "lena1");
		assertEquals("Name: Lena Lane", text(hub, R.id.nameView));
		press(hub, hub.getString(R.string.manage_account_change_name));
		// The block fills in and submits the change-name screen that the hub opens. Only the last
		// name is changed, so the hub should read "Name: Lena Lee".
		answer(hub, ChangeNameActivity.class, s -> {
			type(s, R.id.lastNameEdit, "Lee");
			press(s, "Submit");
		});
		waitUntil("the new name", () -> "Name: Lena Lee".equals(text(hub, R.id.nameView)));
		press(hub, hub.getString(R.string.manage_account_change_login));
		answer(hub, ChangeLoginActivity.class, s -> {
			type(s, R.id.loginEdit, "Lena_L");
			press(s, "Submit");
		});
		waitUntil("the new login", () -> "Login: Lena_L".equals(text(hub, R.id.loginView)));
		press(hub, hub.getString(R.string.manage_account_change_login));
		// opened is used instead of answer, because this change is refused and the screen is then
		// checked directly.
		ChangeLoginActivity again = opened(ChangeLoginActivity.class);
		type(again, R.id.loginEdit, "Lena_M");
		press(again, "Submit"); // once in 7 days: refused, and the login screen keeps offering the account's login
		press(again.getString(R.string.change_login_error_once_per_7), AlertDialog.BUTTON_POSITIVE);
		// The stored login remains Lena_L, the value from the first change, and not the refused
		// Lena_M.
		assertEquals("Lena_L", again.getSharedPreferences("LOGIN_USERNAME", Context.MODE_PRIVATE).getString("LOGIN_USERNAME", null));
		press(hub, hub.getString(R.string.manage_account_change_email));
		answer(hub, ChangeEmailActivity.class, s -> {
			type(s, R.id.emailEdit, "lena.lee@mail.example");
			press(s, "Submit");
		});
		// Hall records the mail sent to the new address, and it must contain a confirmation code.
		assertTrue(Hall.lastMail("lena.lee@mail.example").contains("confirmation code"));
		// The hub still shows the old address, because the new one is not shown once the mail is
		// sent.
		waitUntil("the hub to reload", () -> "E-mail: lena@mail.example".equals(text(hub, R.id.emailView)));
	}

	@Test
	public void passwordChangeShowsTheSecureSitesAnswer() {
		ManageAccountActivity hub = hub("pete", "pete1");
		press(hub, hub.getString(R.string.manage_account_change_password));
		ChangePasswordActivity change = opened(ChangePasswordActivity.class);
		type(change, R.id.newPasswordEdit, "pete22");
		// Only the new password is filled in, so change_password_error1 comes up.
		press(change, "Submit"); // refused before asking the site
		press(change.getString(R.string.change_password_error1), AlertDialog.BUTTON_POSITIVE);
		type(change, R.id.oldPasswordEdit, "pete1");
		type(change, R.id.newPasswordEdit, "pete22");
		// With the old password and a matching confirmation filled in, the site's answer appears
		// as a dialog.
		type(change, R.id.confirmNewPasswordEdit, "pete22");
		press(change, "Submit");
		dialog("Your password has been changed.");
	}

	@Test
	public void addressInTheUsaTakesAStateFromThePicker() {
		ManageAccountActivity hub = hub("max", "max1");
		press(hub, hub.getString(R.string.manage_account_change_address));
		answer(hub, ChangeAddressActivity.class, s -> {
			assertEquals(View.VISIBLE, s.findViewById(R.id.stateFrame).getVisibility());
			click(s, R.id.stateButton);
			// The picker is chosen by Texas's index in CountriesManager.USAStates(), so the
			// picker's order must match that list.
			choose(CountriesManager.USAStates().indexOf("Texas"));
			type(s, R.id.addressEdit, "1 Elm Street");
			type(s, R.id.cityEdit, "Austin");
			type(s, R.id.postalCodeEdit, "73301");
			press(s, "Submit");
		});
		// The hub's address line shows street, city and country, without the state or postal code.
		waitUntil("the new address", () -> "Address: 1 Elm Street, Austin, USA".equals(text(hub, R.id.addressView)));
		press(hub, hub.getString(R.string.manage_account_change_address));
		// Reopening the screen shows the saved state on the state button.
		assertEquals("Texas", text(opened(ChangeAddressActivity.class), R.id.stateButton));
	}

	@Test
	public void builtInIconThenAnUploadedPictureBecomeTheAccountsIcon() {
		ManageAccountActivity hub = hub("max", "max1");
		press(hub, hub.getString(R.string.manage_account_change_icon));
		answer(hub, ChangeIconActivity.class, s -> {
			click(s, R.id.imageView3);
			press(s, "Submit");
		});
		// The hub reloads behind a dialog, so the next step waits until the latest dialog is
		// closed.
		waitUntil("the hub to reload the account", () -> !ShadowDialog.getLatestDialog().isShowing());
		press(hub, hub.getString(R.string.manage_account_change_icon));
		ChangeIconActivity noPicture = opened(ChangeIconActivity.class);
		click(noPicture, R.id.customIcon); // the custom slot holds no picture yet
		press(noPicture, "Submit");
		press("Please choose a picture first.", AlertDialog.BUTTON_POSITIVE);
		// With the custom slot still empty, submitting is refused and the screen stays open.
		assertFalse(noPicture.isFinishing());
		press(hub, hub.getString(R.string.manage_account_change_icon));
		answer(hub, ChangeIconActivity.class, s -> {
			// The built-in icon chosen before is marked with a background, and the empty custom
			// slot has none.
			assertNotNull(s.findViewById(R.id.imageView3).getBackground());
			assertNull(s.findViewById(R.id.customIcon).getBackground());
			press(s, "Choose picture");
			Intent pick = startedIntent(Intent.ACTION_PICK);
			Uri photo = Uri.parse("content://media/external/images/media/7");
			// The URI is registered with the PNG bytes, so the screen reads the generated picture
			// when it opens the picked image.
			shadowOf(s.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png()));
			// Returns the picked photo as the result of the pick intent.
			shadowOf(s).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(photo));
			press(s, "Submit");
		});
		waitUntil("the hub to reload the account", () -> !ShadowDialog.getLatestDialog().isShowing());
		press(hub, hub.getString(R.string.manage_account_change_icon));
		ChangeIconActivity icons = opened(ChangeIconActivity.class);
		assertNotNull(icons.findViewById(R.id.customIcon).getBackground());
		Bitmap shown = ((BitmapDrawable) ((ImageView) icons.findViewById(R.id.customIcon)).getDrawable()).getBitmap();
		// The 248-pixel-wide upload is shown 31 pixels wide in the custom slot.
		assertEquals(31, shown.getWidth());
	}

	@Test
	public void ownPictureLoadsInTheBackgroundAndAnIndexPastTheArtShowsNoFace() throws Exception {
		hub("max", "max1");
		// Uploads the picture directly, so that avatar index 0 below has a picture to fetch.
		ApiWrapper.uploadImage("change_face", "avafile", BitmapFactory.decodeByteArray(png(), 0, png().length));
		ImageView own = new ImageView(RuntimeEnvironment.getApplication());
		Avatar.setAvatar(Player.AvatarSize.MEDIUM, own, 0);
		// Right after setAvatar the view has no drawable yet, which proves the picture is set
		// later.
		assertNull(own.getDrawable()); // the download is not made on the UI thread
		waitUntil("the own picture", () -> own.getDrawable() != null);
		assertNotNull(Avatar.getAvatar(Player.AvatarSize.SMALL, 29));
		// Index 29 still gives a picture, while 30 gives none.
		assertNull(Avatar.getAvatar(Player.AvatarSize.SMALL, 30)); // no face of the art, nor the own picture
	}

	private static byte[] png() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank 248 by 248 ARGB bitmap is compressed as PNG. PNG is lossless, so the quality of
		// 100 has no effect. Each call builds a new array.
		Bitmap.createBitmap(248, 248, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	@Test
	public void statementForChosenDatesListsTheRowsAndOpensAMatchsPage() {
		ManageAccountActivity hub = hub("max", "max1");
		press(hub, hub.getString(R.string.manage_account_statement));
		BalanceActivity statement = opened(BalanceActivity.class);
		// The range runs from 40 days ago to 5 days ago, relative to the day the test runs.
		LocalDate from = LocalDate.now().minusDays(40), to = LocalDate.now().minusDays(5);
		click(statement, R.id.startEdit);
		// DatePicker months start at zero while LocalDate months start at one, so March (3) is
		// passed as 2.
		statement.startDatePicker.updateDate(from.getYear(), from.getMonthValue() - 1, from.getDayOfMonth());
		// Confirms the date dialog so the start date is applied.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		click(statement, R.id.endEdit);
		statement.endDatePicker.updateDate(to.getYear(), to.getMonthValue() - 1, to.getDayOfMonth());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		press(statement, statement.getString(R.string.ok));
		waitUntil("the statement", () -> "Entries: 2".equals(text(statement, R.id.totalLabel)));
		// The header shows the balance at each end of the range: 65.00, and then 60.00.
		assertTrue(text(statement, R.id.balance_header_text).matches("Balance on .*: 65\\.00\\. Balance on .*: 60\\.00\\."));
		// Position getHeaderViewsCount() is the first data row after the headers. The view is null
		// and the id is 0.
		statement.lv.performItemClick(null, statement.lv.getHeaderViewsCount(), 0); // the newest row: the match
		WebViewActivity page = opened(WebViewActivity.class);
		String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
		// The match's page must be loaded with table id 12, the GC partner, and max's user name,
		// followed by the session.
		assertTrue(url, url.startsWith("https://www.tablehall.example/cgi-bin/show_mt.plx?tid=12&partner=GC&a_usr=max&a_sid="));
	}

	@Test
	public void cashOutRequestIsPendingUntilCancelled() {
		ManageAccountActivity hub = hub("max", "max1");
		press(hub, hub.getString(R.string.manage_account_cashout));
		CashoutActivity cashout = opened(CashoutActivity.class);
		waitUntil("the request form", () -> cashout.findViewById(R.id.inputContainer).getVisibility() == View.VISIBLE);
		// With the amount empty, sending shows cashout_error4.
		press(cashout, cashout.getString(R.string.send)); // no amount
		press(cashout.getString(R.string.cashout_error4), AlertDialog.BUTTON_POSITIVE);
		type(cashout, R.id.amountField, "1.5"); // less than 2 is refused before asking the server
		press(cashout, cashout.getString(R.string.send));
		press(cashout.getString(R.string.cashout_error4), AlertDialog.BUTTON_POSITIVE);
		type(cashout, R.id.amountField, "10");
		press(cashout, cashout.getString(R.string.send));
		waitUntil("the pending request", () -> cashout.findViewById(R.id.pendingRequestContainer).getVisibility() == View.VISIBLE);
		// The entered 10 is shown with two decimals.
		assertEquals("10.00", text(cashout, R.id.amountValue));
		press(cashout, cashout.getString(R.string.cancel));
		waitUntil("the form again", () -> cashout.findViewById(R.id.inputContainer).getVisibility() == View.VISIBLE);
		// After the cancel, the form is shown again and the pending request is hidden.
		assertEquals(View.GONE, cashout.findViewById(R.id.pendingRequestContainer).getVisibility());
	}
}
