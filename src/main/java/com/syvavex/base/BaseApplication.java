package com.syvavex.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.syvavex.base.game.AbstractGameFactory;
import com.syvavex.base.mainhall.MainHallAdapter;
import com.syvavex.base.mainhall.PreferencesActivity;
import com.syvavex.base.model.AbstractModelFactory;
import com.syvavex.base.model.TableOptions;
import com.syvavex.base.support.HelpAcitivity;
import com.syvavex.base.utils.SharingHelper;
import com.zenberel.utils.Log;

/**
 * Base class of game, extending {@link Application}.
 * 
 */
public abstract class BaseApplication extends Application {

	public static final String WEB_HOST = "www.playhall.example";
	/**
	 * Null until onCreate runs.
	 */
	private static BaseApplication instance = null;
	private static Boolean isLargeScreen;
	public static final String INTENT_PARAM_LOGIN_SSO = "sso_login";
	public static final String INTENT_PARAM_SESSION_SSO = "sso_session";
	public static final String INTENT_PARAM_LOGIN_MORE_GAMES = "login";
	public static final String INTENT_PARAM_PASSWORD_MORE_GAMES = "password";

	private int getVersion() {
		// Stays -1 when the package lookup fails, and the failure is only logged.
		int version = -1;
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			version = pInfo.versionCode;
		} catch (NameNotFoundException e) {
			Log.e("Error retrieving app version code", e);
		}
		return version;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, so getInstance returns this application from here on.
		instance = this;
		Log.d("Application started...");
		Log.d("Model: " + Build.MODEL);
		Log.d("App version: " + getVersion());
		// With readAgain false, defaults from the preferences XML are applied only once, not on
		// every start.
		PreferenceManager.setDefaultValues(instance, R.xml.preferences, false);
		// Creates the sound engine singleton at startup.
		SoundEngine.getInstance();
	}

	/**
	 * Returns instance of base application.
	 */
	public static BaseApplication getInstance() {
		return instance;
	}

	/**
	 * Return class name of model factory class, for example
	 * <code>Foo.class</code>, where <code>Foo</code> is subclass of {@link AbstractModelFactory}.
	 */
	public abstract Class<? extends AbstractModelFactory> getModelFactoryClass();

	/**
	 * Returns class name of game factory class, for example <code>Foo.class</code>, where <code>Foo</code> is subclass of {@link AbstractGameFactory}.
	 */
	public abstract Class<? extends AbstractGameFactory> getGameFactoryClass();

	/**
	 * Returns class name of main hall adapter class, for example <code>Foo.class</code>, where <code>Foo</code> is subclass of {@link MainHallAdapter}. By
	 * default returns {@link MainHallAdapter}.
	 */
	public Class<? extends MainHallAdapter> getMainHallAdapterClass() {
		return MainHallAdapter.class;
	}

	/**
	 * Returns class name of preferences activity, for example <code>Foo.class</code>, where <code>Foo</code> is subclass of {@link PreferencesActivity}. By
	 * default returns {@link PreferencesActivity}
	 */
	public Class<? extends PreferencesActivity> getPreferencesActivityClass() {
		return PreferencesActivity.class;
	}

	/**
	 * Returns class of create table activity.
	 */
	public abstract Class<? extends Activity> getCreateTableActivity();

	public abstract String getBillingApiKey();

	public abstract Class<? extends Game> getGameClass();

	public abstract String getGooglePlusClientServerId();

	public Class<? extends HelpAcitivity> getHelpActivityClass() {
		return HelpAcitivity.class;
	}

	public Class<? extends TableOptions> getTableOptionsClass() {
		return TableOptions.class;
	}

	/**
	 * Returns logo image resource identifier to show on first login screen.
	 */
	public int getLoginLogoDrawable() {
		return R.drawable.ic_launcher;
	}

	/**
	 * Returns the web host of the game site.
	 */
	public String getWebHost() {
		return WEB_HOST;
	}

	/**
	 * Returns test game server host. By default returns "".
	 */
	public String getTestGameHost() {
		return "";
	}

	/**
	 * Returns test game server port number. By default returns 0.
	 */
	public int getTestGamePort() {
		return 0;
	}

	public abstract boolean isLogEnabled();

	public abstract boolean logToFile();

	/**
	 * Default implementation returns false.
	 */
	public boolean isNeedAddSizeInfoToTCPMessage() {
		return false;
	}

	/**
	 * Returns true if AdMob advertising is enabled for game, otherwise returns false. Default implementation returns false.
	 */
	public boolean isAdMobEnabled() {
		return false;
	}

	/**
	 * Default implementation returns false.
	 */
	public boolean isExtendedMoveCommand() {
		return false;
	}

	/**
	 * Returns true if application will run in debug mode, otherwise returns false.
	 */
	public abstract boolean isDebugBuild();

	public static boolean isLargeScreen() {
		// Locks on the application instance, so onCreate must have run first. The result is
		// computed once and then cached for the life of the process.
		synchronized (instance) {
			if (isLargeScreen == null) {
				Display display = ((WindowManager) instance.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				// Uses the longer side so the result does not depend on the current orientation.
				int screenWidth = Math.max(display.getWidth(), display.getHeight());
				DisplayMetrics metrics = new DisplayMetrics();
				display.getMetrics(metrics);
				float logicalDensity = metrics.density;
				double navigationBarSize = Math.max(120 * logicalDensity, screenWidth * 0.1 * logicalDensity);
				// Subtracts a reserved navigation bar strip from the longer side and compares what
				// is left with 600 times the density. Example: 1280 px at density 1 gives max(120,
				// 128) = 128, and 1152 > 600, so true. 1920 px at density 3 gives max(360, 576) =
				// 576, and 1344 is not above 1800, so false.
				isLargeScreen = (screenWidth - (int) Math.round(navigationBarSize)) > 600 * logicalDensity;
			}
			return isLargeScreen;
		}
	}

	public int getMainHallHeaderLayoutId() {
		return R.layout.main_hall_table_header;
	}

	public boolean isNeedSendLocaleToServer() {
		return false;
	}

	public Class<? extends SharingHelper> getSharingHelperClass() {
		return SharingHelper.class;
	}
}
