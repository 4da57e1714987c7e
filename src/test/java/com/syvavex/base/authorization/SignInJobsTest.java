/*
 * Walks each sign-in path from the login screen to the hall. These are a Google sign-in for a new
 * player who must pick a login name, Facebook and Twitter, a sign-up with a taken and then a free
 * name, the password reminder, and the full registration whose mailed code confirms the address.
 * Hall.lastMail reads the mail sent to an address, and the tests parse the code and password out
 * of it. fill enters every field of the registration form except the terms box, and confirmScreen
 * submits it and follows the hall on to the confirmation screen.
 */
package com.syvavex.base.authorization;

import static com.syvavex.testing.AppDriver.*;
import static com.syvavex.testing.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.SignInStandInActivity;
import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.SocialAuthActivity;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.manageaccount.CountriesManager;
import com.syvavex.base.support.WebViewActivity;
import com.syvavex.standin.Hall;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 3 to 7: social login, sign-up, a new login name, password reminder, full registration and e-mail confirmation. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {
	@After
	public void tearDown() {
		quit();
	}

	/**
	 * Polls because the hall fills in the name label only once the server's data arrives.
	 */
	private static void hallShows(String name) {
		MainHallActivity hall = opened(MainHallActivity.class);
		waitUntil("the hall to show " + name, () -> name.contentEquals(((TextView) hall.findViewById(R.id.userNameLabel)).getText()));
	}

	@Test
	public void googleSignInOfANewPlayerAsksForALoginNameThenOpensTheHall() {
		LoginActivity login = loginScreen();
		click(login, R.id.auth_with_gplus);
		answer(login, SignInStandInActivity.class, s -> {
			// The sign-in screen's form is the first child of the content view: an edit text for
			// the name, then the button that submits it.
			ViewGroup form = (ViewGroup) ((ViewGroup) s.findViewById(android.R.id.content)).getChildAt(0);
			((EditText) form.getChildAt(0)).setText("gwen");
			form.getChildAt(1).performClick();
		});
		NewLoginNameActivity pick = opened(NewLoginNameActivity.class);
		// Until a login name is picked, the session user name starts with an asterisk.
		assertTrue(HTTPClient.getInstance().getUser().startsWith("*"));
		type(pick, R.id.username, "alice");
		press(pick, "Submit");
		// alice already exists, so the name is refused and the dialog is dismissed.
		press(pick.getString(R.string.change_login_error_is_already_in_use), AlertDialog.BUTTON_POSITIVE);
		assertNotEquals("alice", pick.getSharedPreferences("LOGIN_USERNAME", 0).getString("LOGIN_USERNAME", "")); // a refused name is not kept
		type(pick, R.id.username, "Gwen_G");
		TextView note = pick.findViewById(R.id.checkLoginNote);
		// The availability note changes only after the typed name has been checked, so it is
		// polled for before Submit.
		waitUntil("the name check", () -> pick.getString(R.string.signup_note1_available, "Gwen_G").contentEquals(note.getText()));
		press(pick, "Submit");
		hallShows("Gwen_G");
	}

	@Test
	public void facebookAndTwitterSignInOpenTheHallOfTheirAccounts() {
		LoginActivity login = loginScreen();
		click(login, R.id.auth_with_fb);
		// The social screen needs no input; starting it and finishing it is enough.
		answer(login, SocialAuthActivity.class, s -> { });
		hallShows("pete");
		// quit resets the app, so the second sign-in starts from a fresh login screen.
		quit();
		login = loginScreen();
		click(login, R.id.auth_with_tw);
		answer(login, SocialAuthActivity.class, s -> { });
		hallShows("max");
	}

	@Test
	public void signUpRefusesATakenNameThenRegistersANewOne() {
		LoginActivity login = loginScreen();
		click(login, R.id.newPlayerButton);
		NewLoginNameActivity signup = opened(NewLoginNameActivity.class);
		type(signup, R.id.username, "alice");
		press(signup, "Sign up");
		// The taken name is refused by a dialog that names it.
		press(signup.getString(R.string.signup_failed_user_name, "alice"), AlertDialog.BUTTON_POSITIVE);
		type(signup, R.id.username, "Sam_New");
		press(signup, "Sign up");
		press(signup.getString(R.string.signup_success_message), AlertDialog.BUTTON_POSITIVE);
		hallShows("Sam_New");
		// the registration is not complete yet: the name label offers the full registration instead of the account hub
		click(BaseActivity.getCurrentActivity(), R.id.userNameLabel);
		VipSignupActivity vip = opened(VipSignupActivity.class);
		fill(vip, "sam.new@mail.example");
		click(vip, R.id.termsCheckBox);
		// an account made in the app has no password: the hall mails one with the code, and both confirm the address
		ConfirmSignupActivity confirm = confirmScreen(vip);
		String mail = Hall.lastMail("sam.new@mail.example");
		// replaceAll keeps only the digits after "code is": for a one-line mail such as "Your code
		// is 4711 and your password is 9302" it yields 4711, and the next line, the same way,
		// yields 9302.
		type(confirm, R.id.codeEdit, mail.replaceAll(".* code is (\\d+).*", "$1"));
		type(confirm, R.id.passEdit, mail.replaceAll(".* password is (\\d+).*", "$1"));
		press(confirm, "Submit");
		press(confirm.getString(R.string.confirm_signup_complete), AlertDialog.BUTTON_POSITIVE);
		hallShows("Sam_New");
		// The client now reports the address as confirmed.
		assertTrue(HTTPClient.getInstance().isEmailConfirmed());
	}

	@Test
	public void forgottenPasswordIsMailedToTheAccountsAddress() {
		LoginActivity login = loginScreen();
		// Calls the menu handler directly with the forgot-password item instead of opening the
		// menu.
		login.onMenuItemClick(LoginActivity.MENU_FORGOT_PASSWORD);
		ResetPasswordActivity reset = opened(ResetPasswordActivity.class);
		type(reset, R.id.loginEdit, "bob");
		type(reset, R.id.emailEdit, "bob@mail.example");
		press(reset, "Recover password");
		// The message is the restored text followed by a space and the account's address.
		dialog(reset.getString(R.string.recover_password_restored_message) + " bob@mail.example");
		// bob's password, bob1, ends the mail.
		assertTrue(Hall.lastMail("bob@mail.example").endsWith("bob1"));
	}

	@Test
	public void incompleteRegistrationIsCompletedThenTheMailedCodeConfirmsTheAddress() {
		// carol has logged in 3 times without completing the registration: the next login asks for it
		logIn("carol", "carol1");
		VipSignupActivity vip = opened(VipSignupActivity.class);
		// This address is refused as bad further down, once the terms box has been checked.
		fill(vip, "carol.at.mail");
		// The state row shows because fill picked the USA as the country.
		assertEquals(View.VISIBLE, vip.findViewById(R.id.stateFrame).getVisibility());
		click(vip, R.id.stateButton);
		// choose takes the index of Texas in the list of US states.
		choose(CountriesManager.USAStates().indexOf("Texas"));
		assertEquals("Texas", ((TextView) vip.findViewById(R.id.stateButton)).getText().toString());
		click(vip, R.id.termsButton);
		WebViewActivity terms = opened(WebViewActivity.class);
		assertEquals("https://tablehub.example/wp/terms.html?lang=en", shadowOf((WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl());
		press(vip, "Submit");
		// With the terms box unchecked, Submit is refused on that ground before the address is
		// looked at.
		press("Please accept the terms and conditions.", AlertDialog.BUTTON_POSITIVE);
		click(vip, R.id.termsCheckBox);
		press(vip, "Submit");
		press(vip.getString(R.string.vip_signup_failed_bad_email), AlertDialog.BUTTON_POSITIVE);
		type(vip, R.id.emailEdit, "carol.cole@mail.example");
		type(vip, R.id.emailConfirmEdit, "carol.cole@mail.example");
		ConfirmSignupActivity confirm = confirmScreen(vip);
		// The login name comes already filled in on the confirmation screen.
		assertEquals("carol", ((TextView) confirm.findViewById(R.id.usernameEdit)).getText().toString());
		// A wrong code is answered with an error and leaves the screen open for another try.
		type(confirm, R.id.codeEdit, "1");
		type(confirm, R.id.passEdit, "carol1");
		press(confirm, "Submit");
		press(confirm.getString(R.string.confirm_email_error_wrong_code), AlertDialog.BUTTON_POSITIVE);
		// The code is the last word of the mail.
		String[] mail = Hall.lastMail("carol.cole@mail.example").split(" ");
		type(confirm, R.id.codeEdit, mail[mail.length - 1]);
		press(confirm, "Submit");
		press(confirm.getString(R.string.confirm_signup_complete), AlertDialog.BUTTON_POSITIVE);
		hallShows("carol");
		assertTrue(HTTPClient.getInstance().isEmailConfirmed());
	}

	/** The full registration form, filled as a player in the USA would; the terms box is left as it is. */
	private static void fill(VipSignupActivity vip, String email) {
		type(vip, R.id.firstNameEdit, "Carol");
		type(vip, R.id.lastNameEdit, "Cole");
		click(vip, R.id.genderButton);
		// Picks item 1 of the gender list, and below it item 0 of the secret questions, each from
		// the latest dialog shown.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		click(vip, R.id.secretQuestionButton);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		type(vip, R.id.answerEdit, "Smith");
		click(vip, R.id.countryButton);
		choose(0); // USA
		type(vip, R.id.cityEdit, "Austin");
		type(vip, R.id.addressEdit, "1 Main Street");
		type(vip, R.id.postalCodeEdit, "73301");
		type(vip, R.id.emailEdit, email);
		type(vip, R.id.emailConfirmEdit, email);
	}

	/** Submits the registration; logged in again, the hall asks to confirm the new address with the mailed code. */
	private static ConfirmSignupActivity confirmScreen(VipSignupActivity vip) {
		press(vip, "Submit");
		// Once the congratulation dialog is dismissed, the hall opens and asks for the
		// confirmation code before the confirmation screen appears.
		press(vip.getString(R.string.vip_signup_congratulations), AlertDialog.BUTTON_POSITIVE);
		opened(MainHallActivity.class);
		press(vip.getString(R.string.confirm_requared_message), AlertDialog.BUTTON_POSITIVE);
		return opened(ConfirmSignupActivity.class);
	}
}
