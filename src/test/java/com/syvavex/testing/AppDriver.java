package com.syvavex.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.chat.ChatActivity;
import com.syvavex.base.chat.ChatPlayerInfoActivity;
import com.syvavex.base.authorization.LoginActivity;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.TCPClientHolder;
import com.syvavex.ginrummy.game.GameActivity;
import com.syvavex.standin.Hall;
import com.zenberel.utils.AdvancedLogger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Drives the app as a user does, against the stand-in hall: the main looper is paused, so it is idled in small steps. */
public final class AppDriver {
	/**
	 * Wall-clock milliseconds allowed for each wait.
	 */
	public static final long TIMEOUT_MS = 20000;

	private AppDriver() {
	}

	/** Runs the main looper for a short stretch of simulated time, and lets the socket and AsyncTask threads work. */
	public static void step() {
		// Simulated time moves 50 ms per step; the real sleep gives the other threads time to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			// Keeps the interrupt visible to the caller.
			Thread.currentThread().interrupt();
		}
	}

	public static void waitUntil(String what, BooleanSupplier condition) {
		// The deadline is real time, while each step advances simulated time by a fixed amount.
		long deadline = System.currentTimeMillis() + TIMEOUT_MS;
		while (System.currentTimeMillis() < deadline) {
			step();
			if (condition.getAsBoolean()) {
				return;
			}
		}
		fail("timed out waiting for " + what);
	}

	/** Waits for the activity to start another one and returns its intent. */
	public static Intent nextStarted(Activity from) {
		final Intent[] next = new Intent[1];
		// Each call takes an intent off the queue, so the array keeps the one taken.
		waitUntil("an activity started from " + from.getClass().getSimpleName(), () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Waits for the activity to start the given one, and brings that one up as the system would. */
	public static <T extends Activity> T follow(Activity from, Class<T> cls) {
		Intent intent = nextStarted(from);
		// A leftover intent from an earlier screen fails here, which is why callers drain first.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return show(cls, intent);
	}

	public static <T extends Activity> T show(Class<T> cls, Intent intent) {
		// Takes the screen through its lifecycle to shown and resumed.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	public static LoginActivity startApp() {
		// The hall must be up before the login screen connects.
		Hall.start();
		freshFloodLimits();
		AdvancedLogger.initialize(RuntimeEnvironment.getApplication()); // each test's app has its own files folder
		return show(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	public static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull(view);
		view.performClick();
	}

	/** Forgets the screens the activity has started so far (the started activities are queued app-wide). */
	public static void drain(Activity activity) {
		while (shadowOf(activity).getNextStartedActivity() != null) {
			step();
		}
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Waits for an alert dialog to show, and returns it. */
	public static AlertDialog dialog() {
		// The latest alert may be an old one already closed, so it must also be showing.
		waitUntil("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The button of a screen that shows the given text. */
	public static Button button(Activity activity, String text) {
		// Breadth-first over the view tree: children are appended while the list is being walked.
		List<View> views = new ArrayList<>(List.of(activity.getWindow().getDecorView()));
		for (int i = 0; i < views.size(); i++) {
			View v = views.get(i);
			// getText returns a CharSequence, hence contentEquals.
			if (v instanceof Button && text.contentEquals(((Button) v).getText())) return (Button) v;
			for (int j = 0; v instanceof ViewGroup && j < ((ViewGroup) v).getChildCount(); j++) views.add(((ViewGroup) v).getChildAt(j));
		}
		throw new AssertionError("no button " + text);
	}

	/** Logs in from the login form and returns the main hall once the server has told who we are. */
	public static MainHallActivity login(String name, String password) {
		LoginActivity login = startApp();
		type(login, R.id.loginEdit, name);
		type(login, R.id.passwdEdit, password);
		click(login, R.id.loginButton);
		MainHallActivity hall = follow(login, MainHallActivity.class);
		// The hall opens before the server has said who we are.
		waitUntil("the server to tell who we are", () -> tcp(hall).getDataProvider().getCurrentPlayer() != null);
		return hall;
	}

	/** Logs in and returns the live hall, the screens its login started forgotten (in a later test of this JVM a session
	 * left over opened one that closed). */
	public static MainHallActivity enter(String name, String password) {
		MainHallActivity hall = login(name, password);
		drain(hall);
		return hall;
	}

	public static TCPClient tcp(BaseActivity activity) {
		return TCPClientHolder.getTCPClient(activity.getCurrentTcpClient());
	}

	/** Leaves our table and logs out, as the user does, so the next test starts from a hall without us. */
	public static void quit() {
		BaseActivity current = BaseActivity.getCurrentActivity();
		// Skipped without a current screen or a live connection.
		if (current != null && tcp(current) != null && tcp(current).isConnected()) {
			DataProvider data = tcp(current).getDataProvider();
			if (data.getMyTable() != null) {
				int tid = data.getMyTable().getTid();
				data.leaveTable();
				// Capped at 5 seconds; a table still listed by then does not fail the test.
				long deadline = System.currentTimeMillis() + 5000;
				while (data.getTable(tid) != null && System.currentTimeMillis() < deadline) {
					step(); // the server takes us off the table, and an opponent left alone goes, before the connection ends
				}
			}
			tcp(current).logout();
		}
		// Clears the HTTP session and user so the next login does not reuse them.
		HTTPClient.getInstance().setSession(null);
		HTTPClient.getInstance().setUser(null);
		step();
		closeDialogs();
	}

	/** The screens' flood limits live in statics: a new app process starts them at zero, Robolectric's shared class loader does not. */
	private static void freshFloodLimits() {
		for (Class<?> screen : List.of(GameActivity.class, ChatActivity.class, ChatPlayerInfoActivity.class)) {
			for (Field field : screen.getDeclaredFields()) {
				// Fields whose names match the pattern are reset: 0.0 for double fields, an int 0
				// for the rest.
				if (Modifier.isStatic(field.getModifiers()) && field.getName().matches("(invite|sendMessage)(LastUse|UseCount)")) {
					field.setAccessible(true);
					try {
						field.set(null, field.getType() == double.class ? (Object) 0.0 : (Object) 0);
					} catch (IllegalAccessException e) {
						throw new AssertionError(e);
					}
				}
			}
		}
	}

	/** Closes every dialog still up, as the user would, so that the app's message queue moves on. */
	public static void closeDialogs() {
		// Closing a dialog can let a queued one show, so this repeats up to 20 rounds until none
		// is showing.
		for (int i = 0; i < 20; i++) {
			List<Dialog> open = new ArrayList<>();
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (dialog.isShowing()) {
					open.add(dialog);
				}
			}
			if (open.isEmpty()) {
				return;
			}
			for (Dialog dialog : open) {
				dialog.dismiss();
			}
			step();
		}
	}
}
