package com.syvavex.testing;

import static com.syvavex.testing.AppDriver.show;
import static com.syvavex.testing.AppDriver.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.authorization.LoginActivity;
import com.zenberel.utils.CenteredListView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** Screens the app starts, in any order, and the dialogs it shows: small steps for the account and sign-in tests. */
public final class Screens {
	/**
	 * Intents the app started that no step has claimed yet. drain() moves Robolectric's queue in
	 * here, and started() takes each match out, so waiting twice for the same screen needs two
	 * starts.
	 */
	private static final List<Intent> started = new ArrayList<>();

	private Screens() {
	}

	/** The login screen, as AppDriver.startApp() brings it up, without the hall it forwards to while a session is left. */
	public static LoginActivity loginScreen() {
		LoginActivity login = AppDriver.startApp();
		// This drops whatever startApp set off, the forward to the hall included, so later waits
		// only see screens started after this point.
		reset();
		return login;
	}

	/** Fills in the login form and presses Login; returns the login screen. */
	public static LoginActivity logIn(String name, String password) {
		LoginActivity login = loginScreen();
		AppDriver.type(login, R.id.loginEdit, name);
		AppDriver.type(login, R.id.passwdEdit, password);
		AppDriver.click(login, R.id.loginButton);
		return login;
	}

	/** Forgets the screens started before (call at the start of a test). */
	public static void reset() {
		// The queue is drained first so intents Robolectric still holds are dropped with the list;
		// clearing only the list would leave them to be picked up later.
		drain();
		started.clear();
		ShadowDialog.reset();
	}

	private static void drain() {
		// Each getNextStartedActivity call takes one intent off the shadow's queue; null means the
		// queue is empty.
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) started.add(i);
	}

	/** Waits until the app starts the screen, and returns its intent (without bringing it up). */
	public static Intent startedIntent(Class<? extends Activity> cls) {
		// Matches on the component's class name, so an intent with no component (an implicit one)
		// never matches here.
		return started(cls.getSimpleName(), i -> i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName()));
	}

	/** Waits until the app starts an activity for the action (another app's screen, as a picture picker). */
	public static Intent startedIntent(String action) {
		return started(action, i -> action.equals(i.getAction()));
	}

	private static Intent started(String what, Predicate<Intent> match) {
		// A one-element array lets the lambda hand the match out.
		Intent[] found = new Intent[1];
		waitUntil(what + " to start", () -> {
			drain();
			// Only the first match in start order is taken, so two starts of the same screen are
			// answered one per call.
			started.stream().filter(match).findFirst().ifPresent(i -> found[0] = i);
			return found[0] != null;
		});
		// The intent is removed so a later wait does not return it again.
		started.remove(found[0]);
		return found[0];
	}

	/** Waits until the app starts the screen, and brings it up as the system would. */
	public static <T extends Activity> T opened(Class<T> cls) {
		return show(cls, startedIntent(cls));
	}

	/**
	 * This looks without taking anything: the intent stays for a later startedIntent or opened.
	 */
	public static boolean wasStarted(Class<? extends Activity> cls) {
		drain();
		return started.stream().anyMatch(i -> i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName()));
	}

	/** The screen started for a result: brings it up, lets the user act on it, then hands its result back to the caller. */
	public static <T extends Activity> T answer(Activity caller, Class<T> cls, Consumer<T> user) {
		Intent intent = startedIntent(cls);
		T screen = show(cls, intent);
		user.accept(screen);
		// The result is read only after the screen is finishing, so a setResult made just before
		// finish is included.
		waitUntil(cls.getSimpleName() + " to close", screen::isFinishing);
		// The caller's original intent is passed back so Robolectric can find the request code it
		// was started with.
		shadowOf(caller).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		return screen;
	}

	/** Presses the button that shows the text (the screens' buttons that have no id). */
	public static void press(Activity activity, String text) {
		ArrayList<View> views = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		// findViewsWithText matches any part of the text, ignoring case. This keeps only a Button
		// whose whole text is equal, so a longer label that contains the text is not pressed.
		views.stream().filter(v -> v instanceof Button && text.contentEquals(((TextView) v).getText())).findFirst()
				.orElseThrow(() -> new AssertionError("no button " + text)).performClick();
		AppDriver.step();
	}

	/** Whether a view of the screen shows the text. */
	public static boolean shows(Activity activity, String text) {
		ArrayList<View> views = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		// Any view whose text contains the text, in any case, counts here; unlike press, no exact
		// match is needed.
		return !views.isEmpty();
	}

	/** Waits for a dialog with the message to show and returns it. */
	public static AlertDialog dialog(String message) {
		AlertDialog[] found = new AlertDialog[1];
		waitUntil("a dialog saying " + message, () -> {
			// Only dialogs still showing count, so a dismissed one with the same message is not
			// returned.
			ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog && d.isShowing() && message.equals(messageOf((AlertDialog) d)))
					.findFirst().ifPresent(d -> found[0] = (AlertDialog) d);
			return found[0] != null;
		});
		return found[0];
	}

	public static String messageOf(AlertDialog d) {
		TextView text = d.findViewById(android.R.id.message);
		// Null when the dialog has no view with android.R.id.message.
		return text == null ? null : text.getText().toString();
	}

	/** Waits for a dialog with the message and presses its button (AlertDialog.BUTTON_POSITIVE ...). */
	public static void press(String message, int button) {
		dialog(message).getButton(button).performClick();
		AppDriver.step();
	}

	/** Picks an item of the list picker in the dialog shown (as scrolling it there does) and presses OK. */
	public static void choose(int index) {
		// This takes the latest alert dialog shown, whether or not it is still showing.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		CenteredListView picker = d.findViewById(R.id.yearPicker);
		picker.getOnItemSelectedListener().onItemSelected(picker, index);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.step();
	}
}
