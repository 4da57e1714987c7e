/*
 * Shows the sign-in screen and lets the user log in with a typed user name and password or through
 * a social or Google account. Every path ends in a LoginTask, and the activity finishes itself
 * once that task reports completion. If a TCP client already exists with a non-empty user and
 * session, onCreate opens MainHallActivity right away. One SharedPreferences file holds both the
 * remembered user name and a first-launch flag; on the first resume that flag starts a colour
 * blink on the new-player button, which mainLoopHandler drives until onPause. Social buttons
 * launch SocialAuthActivity (RC_AUTH) or the Google sign-in intent (RC_SIGN_IN), and
 * onActivityResult sends both results to the private social login overload.
 */
package com.syvavex.base.authorization;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.facebook.login.widget.ProfilePictureView;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.SocialAuthActivity;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.menu.BaseMenuActivity;
import com.syvavex.base.menu.OnMenuItemClickListener;
import com.syvavex.base.model.TCPClientHolder;
import com.syvavex.base.utils.UIUtils;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.zenberel.utils.InternetConnection;
import com.zenberel.utils.Log;
import com.zenberel.utils.MessageBox;

import java.io.InputStream;
import java.util.List;

/**
 * Fills in BaseMenuActivity's hooks (onCreateMenu, getLayoutRootElement, getMenuColumnsCount) and
 * also serves as the click listener for the menu items and the three social buttons.
 */
public class LoginActivity extends BaseMenuActivity implements OnMenuItemClickListener, View.OnClickListener {

    /**
     * Menu codes are registered in onCreateMenu and matched in onMenuItemClick, so the two places
     * must stay in step.
     */
    public static final int MENU_HELP = 1;
    public static final int MENU_FORGOT_PASSWORD = 2;
    public static final int MENU_TEST_CRASH = 3;
    /**
     * The preferences file name and the user-name key are the same string; FIRST_LAUNCH is stored
     * in this same file.
     */
    private static final String PREFERENCES_NAME = "LOGIN_USERNAME";
    private static final String LOGIN_USERNAME = "LOGIN_USERNAME";
    private static final String FIRST_LAUNCH = "FIRST_LAUNCH";
    /**
     * getBanner never fetches these URLs; it only compares the chosen one against these constants
     * to pick the matching asset file name.
     */
    private static final String BANNER_MEDIUM = "http://www.playhall.example/ads/android_ad_480.jpg";
    private static final String BANNER_HIGH = "http://www.playhall.example/ads/android_ad_800.jpg";
    private static final String BANNER_HIGH2 = "http://www.playhall.example/ads/android_ad_854.jpg";

    /**
     * Kept apart from RC_SIGN_IN (9001) so onActivityResult can tell a SocialAuthActivity result
     * from a Google sign-in result.
     */
    private static final int RC_AUTH = 3;

    private View rootView;
    private EditText passwd;
    private EditText login;
    private CheckBox remember;
    private ProgressBar progressImg;
    private Button loginButton;
    private Button newPlayerButton;

    /**
     * Bound to the main looper so blinkRunnable always updates the button on the UI thread;
     * onPause removes its callbacks from this same handler.
     */
    private Handler mainLoopHandler = new Handler(Looper.getMainLooper());

    /**
     * Zero means the blink has not started yet; the first run stamps the current time.
     */
    private long blinkAnimationStart;
    private final long ANIMATION_CYCLE_DURATION = 600; //msec

    /**
     * Moves the text colour back and forth between COLOR_NORMAL and COLOR_HIGHLIGHT in 600 ms
     * halves, then reposts itself every 10 ms until onPause removes it. Example: at 750 ms,
     * localTime is 150 and cycle 1 is odd, so k = 0.25 is flipped to 0.75 and the colour moves
     * back toward normal. At 150 ms, cycle 0 keeps k = 0.25 and the colour moves toward highlight.
     */
    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            if (blinkAnimationStart == 0) {
                blinkAnimationStart = System.currentTimeMillis();
            }

            long time = System.currentTimeMillis() - blinkAnimationStart;
            long localTime = time % ANIMATION_CYCLE_DURATION;
            boolean isGoingUp = (time / ANIMATION_CYCLE_DURATION) % 2 == 1;

            float k = localTime / (ANIMATION_CYCLE_DURATION * 1.0f);
            k = isGoingUp ? 1 - k : k;

            // Each channel is a linear mix. For example, green going from white to red at k = 0.25
            // gives 255 * 0.75 + 0 * 0.25 = 191.25, which clamp rounds to 191.
            int color = Color.argb(
                    clamp(Color.alpha(COLOR_NORMAL) * (1 - k) + Color.alpha(COLOR_HIGHLIGHT) * k),
                    clamp(Color.red(COLOR_NORMAL) * (1 - k) + Color.red(COLOR_HIGHLIGHT) * k),
                    clamp(Color.green(COLOR_NORMAL) * (1 - k) + Color.green(COLOR_HIGHLIGHT) * k),
                    clamp(Color.blue(COLOR_NORMAL) * (1 - k) + Color.blue(COLOR_HIGHLIGHT) * k));
            newPlayerButton.setTextColor(color);
            mainLoopHandler.postDelayed(blinkRunnable, 10);
        }
    };
    /**
     * The white default is overwritten in onCreate with the login button's text colour, so the
     * blink starts from that colour. The field is declared after blinkRunnable but read only when
     * it runs.
     */
    private int COLOR_NORMAL = Color.WHITE;
    private int COLOR_HIGHLIGHT = Color.RED;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // finish() only schedules closing, so the rest of onCreate still runs and the layout is
        // built even when the main hall is opened.
        if (TCPClientHolder.getTCPClient(currentTcpClient) != null
                && !TextUtils.isEmpty(HTTPClient.getInstance().getSession())
                && !TextUtils.isEmpty(HTTPClient.getInstance().getUser())) {
            startActivity(new Intent(LoginActivity.this, MainHallActivity.class));
            finish();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);

        // Requests an ID token for SERVER_CLIENT_ID; handleSignInResult forwards that token to the
        // social login.
        mGoogleSignInClient = GoogleSignIn.getClient(this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(SERVER_CLIENT_ID)
                        .requestEmail()
                        .build());

        rootView = findViewById(R.id.rootElement);
        passwd = (EditText) findViewById(R.id.passwdEdit);
        login = (EditText) findViewById(R.id.loginEdit);
        remember = (CheckBox) findViewById(R.id.rememberCheckbox);
        progressImg = (ProgressBar) findViewById(R.id.progress);
        loginButton = (Button) findViewById(R.id.loginButton);
        newPlayerButton = (Button) findViewById(R.id.newPlayerButton);

        ImageView logo = (ImageView) findViewById(R.id.logo);
        logo.setImageDrawable(getResources().getDrawable(
                BaseApplication.getInstance().getLoginLogoDrawable()));

        passwd.setTypeface(Typeface.SANS_SERIF);
        login.setTypeface(Typeface.SANS_SERIF);

        findViewById(R.id.LoginBanner).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.playhall.example"));
                startActivity(i);
            }
        });

        // Must run after loginButton is looked up, because it reads that button's current text
        // colour.
        COLOR_NORMAL = loginButton.getCurrentTextColor();

        SharedPreferences prefs =
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String savedLogin = prefs.getString(LOGIN_USERNAME, "");
        login.setText(savedLogin);
        // The checkbox starts checked only when a name was stored, which mirrors the save/delete
        // choice made in login(View).
        if (!TextUtils.isEmpty(savedLogin)) {
            remember.setChecked(true);
        }

        //hide keyboard on Enter press in password field
        passwd.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-up of Enter is consumed; returning false for other events leaves
                // normal typing untouched.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    InputMethodManager imm =
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(passwd.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        getBanner();

        if (BaseApplication.getInstance().isDebugBuild()) {
            findViewById(R.id.testMark).setVisibility(View.VISIBLE);
        }

        onCreateMenu();

        Intent intent = getIntent();
        // The dialog appears only when the extra is present and true; the OK button has no
        // listener and just dismisses the dialog.
        if (intent.hasExtra("is_needed_to_show_disconnect_info")) {
            boolean isNeededToShowDisconnectInfo =
                    intent.getBooleanExtra("is_needed_to_show_disconnect_info", false);
            if (isNeededToShowDisconnectInfo) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.error)
                        .setMessage(R.string.lost_connection)
                        .setNegativeButton(R.string.ok, null)
                        .create()
                        .show();
            }
        }

        // On API levels below 15 the social buttons are hidden and never get this listener, so
        // onClick can only fire on newer devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            findViewById(R.id.auth_with_fb).setOnClickListener(this);
            findViewById(R.id.auth_with_tw).setOnClickListener(this);
            findViewById(R.id.auth_with_gplus).setOnClickListener(this);
        } else {
            findViewById(R.id.auth_with_fb).setVisibility(View.GONE);
            findViewById(R.id.auth_with_tw).setVisibility(View.GONE);
            findViewById(R.id.auth_with_gplus).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A blink stopped by onPause can leave the text in a mid-blend colour, so each resume
        // resets it first.
        newPlayerButton.setTextColor(COLOR_NORMAL);
        SharedPreferences prefs =
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // A missing flag counts as first launch. It is written false before the blink starts, so
        // later resumes never restart it.
        if (prefs.getBoolean(FIRST_LAUNCH, true)) {
            prefs.edit().putBoolean(FIRST_LAUNCH, false).commit();
            mainLoopHandler.post(blinkRunnable);
        }
        UIUtils.hideProgressDialog();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Without this, the runnable would keep reposting every 10 ms while the activity is in the
        // background.
        mainLoopHandler.removeCallbacks(blinkRunnable);
    }

    /**
     * Save user login for future use
     */
    public static void saveLogin(String loginStr, Context context) {
        // Writes the same key that onCreate reads back into the login field; commit() writes
        // synchronously.
        SharedPreferences prefs =
                context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(LOGIN_USERNAME, loginStr);
        ed.commit();
    }

    /**
     * Delete saved user login
     */
    private static void deleteSavedLogin(Context context) {
        SharedPreferences prefs =
                context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.remove(LOGIN_USERNAME);
        ed.commit();
    }

    /**
     * Fill "Login" and "Password" edit boxes.
     */
    public void fillInCredentials(String loginStr, String password) {
        // Only fills the fields; it neither saves the login nor starts a login.
        login.setText(loginStr);
        passwd.setText(password);
    }

    public void login(View view) {
        // The login is trimmed but the password is not, so spaces in a password are kept.
        String loginStr = login.getText().toString().trim();
        String passwordStr = passwd.getText().toString();

        // fall back to test user credentials when fields are left empty
        if (TestUser.areTestUsersEnabled()) {
            TestUser testUser = null;
            // An empty login takes the first test user, so the test-user list must not be empty
            // here. An empty password looks the user up by login; a null result keeps the typed
            // values.
            if (TextUtils.isEmpty(loginStr)) {
                List<TestUser> testUsers = TestUser.getTestUsers();
                testUser = testUsers.get(0);
            } else if (TextUtils.isEmpty(passwordStr)) {
                testUser = TestUser.getTestUser(loginStr);
            }
            if (testUser != null) {
                loginStr = testUser.getLogin();
                passwordStr = testUser.getPassword();
            }
        }

        // Checked after any test-user substitution, so a filled-in test password passes this
        // check.
        if (TextUtils.isEmpty(passwordStr)) {
            MessageBox.show(this, R.string.error, R.string.login_empty_password);
            return;
        }

        // The remember choice is applied before the network attempt, so the name is saved or
        // deleted even if the login then fails.
        if (remember.isChecked()) {
            saveLogin(loginStr, this);
        } else {
            deleteSavedLogin(this);
        }

        login(loginStr, passwordStr, null);
    }

    public void login(final String loginStr, final String passwordStr, String secondName) {
        // Returns without showing progress when there is no connection; otherwise the login button
        // is replaced by the spinner until the listener restores it.
        if (InternetConnection.notifyUserIfNoConnection(this)) return;

        progressImg.setVisibility(View.VISIBLE);
        loginButton.setVisibility(View.INVISIBLE);

        HTTPClient.getInstance().setTcpClientId(currentTcpClient);
        // Clears the previous user and session before the task runs, so an earlier session does
        // not carry into this attempt.
        HTTPClient.getInstance().setUser(null);
        HTTPClient.getInstance().setSession(null);

        LoginTask loginTask = new LoginTask(this, currentTcpClient, loginStr,
                 passwordStr, secondName, new LoginTask.OnLoginListener() {
            @Override
            public void onLoginStarted() {
            }

            @Override
            public void onLoginFailed() {
                hideProgressIndicator();
            }


            // Only a completed login closes this screen; a failure or cancel just brings the
            // button back.
            @Override
            public void onLoginComplete() {
                hideProgressIndicator();
                finish();
            }

            @Override
            public void onLoginCancelled() {
                hideProgressIndicator();
            }

            private void hideProgressIndicator() {
                progressImg.setVisibility(View.INVISIBLE);
                loginButton.setVisibility(View.VISIBLE);
            }
        });
        loginTask.execute();

    }

    /**
     * Used for social logins: loginStr carries the token and second_name the secret from
     * SocialAuthActivity. Unlike the password overload, it leaves HTTPClient's client id, user and
     * session as they are.
     */
    private void login(int soc_id, String loginStr, String second_name) {
        if (InternetConnection.notifyUserIfNoConnection(this)) return;

        progressImg.setVisibility(View.VISIBLE);
        loginButton.setVisibility(View.INVISIBLE);

        LoginTask loginTask = new LoginTask(this, currentTcpClient, soc_id, loginStr,
                second_name, new LoginTask.OnLoginListener() {
            @Override
            public void onLoginStarted() {
            }

            @Override
            public void onLoginFailed() {
                hideProgressIndicator();
            }

            @Override
            public void onLoginComplete() {
                hideProgressIndicator();
                finish();
            }

            @Override
            public void onLoginCancelled() {
                hideProgressIndicator();
            }

            private void hideProgressIndicator() {
                progressImg.setVisibility(View.INVISIBLE);
                loginButton.setVisibility(View.VISIBLE);
            }
        });
        loginTask.execute();

    }


    public void signup(View view) {
        // Checks connectivity before opening the signup screen, matching the login paths.
        if (InternetConnection.notifyUserIfNoConnection(this)) return;

        // Open signup screen
        startActivity(new Intent(this, NewLoginNameActivity.class));
    }

    private void getBanner() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        String link = null;
        int density = 160;

        // Exact widths choose the asset: 800 gives the 800 image and 854 the 854 image, both at
        // density 240, while 480 gives the 480 image at the default density of 160.
        switch (metrics.widthPixels) {
            case 800:
                link = BANNER_HIGH;
                density = 240;
                break;
            case 854:
                link = BANNER_HIGH2;
                density = 240;
                break;
            case 480:
                link = BANNER_MEDIUM;
                break;
        }

        // Other widths fall back by size. For example, 1080 is above 854 and takes the 854 image
        // at 240, while 720 takes the 480 image at 160.
        if (link == null) {
            if (metrics.widthPixels > 854) {
                link = BANNER_HIGH2;
                density = 240;
            } else {
                link = BANNER_MEDIUM;
            }
        }
        // Builds a path such as ad/<locale string>/android_ad_480.jpg from the locale resource, so
        // each language ships its own banner assets.
        String bannerPath = "ad/" + getString(R.string.locale) + '/';
        if (link.equals(BANNER_MEDIUM)) {
            bannerPath += "android_ad_480.jpg";
        } else if (link.equals(BANNER_HIGH)) {
            bannerPath += "android_ad_800.jpg";
        } else if (link.equals(BANNER_HIGH2)) {
            bannerPath += "android_ad_854.jpg";
        }
        Bitmap bmp = null;
        // A missing or unreadable asset is only logged, and the banner view keeps whatever the
        // layout gives it.
        try (InputStream is = getAssets().open(bannerPath)) {
            bmp = BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            Log.e("No cached banner in assets: " + bannerPath);
        }
        if (bmp != null) {
            // Tagging the bitmap with a density makes Android scale it relative to the screen's
            // density rather than drawing it pixel for pixel.
            bmp.setDensity(density);
            ImageView bannerHost = (ImageView) findViewById(R.id.LoginBanner);
            bannerHost.setImageBitmap(bmp);
        }
    }

    @Override
    protected void onCreateMenu() {
        super.onCreateMenu();
        menu.addButton(MENU_HELP, R.string.help, R.drawable.ic_menu_help);
        menu.addButton(MENU_FORGOT_PASSWORD, R.string.login_forgot_password, R.drawable.ic_menu_login);
        // The crash item exists only in debug builds, matching the test mark shown in onCreate.
        if (BaseApplication.getInstance().isDebugBuild()) {
            menu.addButton(MENU_TEST_CRASH, R.string.test_crash, android.R.drawable.ic_menu_delete);
        }
    }

    /**
     * Menu item click event listener
     */
    @Override
    public void onMenuItemClick(int menuItemCode) {
        // Codes not listed are ignored. MENU_TEST_CRASH throws on purpose so a crash can be
        // produced in debug builds.
        switch (menuItemCode) {
            case MENU_HELP:
                showHelp(null);
                break;
            case MENU_FORGOT_PASSWORD:
                recoverPassword(null);
                break;
            case MENU_TEST_CRASH:
                throw new RuntimeException("Test crash");
        }
    }

    public void openMenu(View view) {
        showMenu();
    }

    public void recoverPassword(View view) {
        startActivity(new Intent(this, ResetPasswordActivity.class));
    }

    /**
     * Open the help screen
     */
    public void showHelp(View view) {
        // The help activity class comes from BaseApplication, so each app built on this base can
        // supply its own.
        Intent i = new Intent(LoginActivity.this, BaseApplication.getInstance().getHelpActivityClass());
        i.putExtra("file:///android_asset/help/{lang}/help-short.html", true);
        startActivity(i);
    }

    private int clamp(float value) {
        // Rounds to the nearest int, then bounds the result to 0..255 so Color.argb always gets a
        // valid channel; for example, 300.4 becomes 255 and -2 becomes 0.
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    /**
     * Returns the root view of the layout
     */
    @Override
    protected View getLayoutRootElement() {
        // Returns null if called before onCreate has run findViewById.
        return rootView;
    }

    @Override
    public boolean isAuthorizationRequires() {
        // Returns false because this is the screen used to obtain authorization in the first
        // place.
        return false;
    }

    @Override
    protected int getMenuColumnsCount() {
        return 3;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // A SocialAuthActivity result is used only when it is RESULT_OK. A missing soc_id reads as
        // 0, and token and secret go to the social login overload.
        if (resultCode == RESULT_OK && requestCode == RC_AUTH) {
            String token = data.getStringExtra("token");
            String secret = data.getStringExtra("secret");
            int soc_id = data.getIntExtra("soc_id", 0);
            login(soc_id, token, secret);
        }
        // Handled whatever the resultCode is; a cancelled or failed Google sign-in comes out as an
        // ApiException in handleSignInResult.
        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    private static final int RC_SIGN_IN = 9001;
    private GoogleSignInClient mGoogleSignInClient;

    private String SERVER_CLIENT_ID = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";

    /**
     * getResult rethrows a failed task as ApiException. On success, the ID token goes in as the
     * login with soc_id 3 and no second name. On failure the code only logs, because no progress
     * indicator has been shown yet.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            String idToken = account.getIdToken();
            Log.w(ProfilePictureView.TAG, "signInResult: success");
            login(3, idToken, null);
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            Log.w(ProfilePictureView.TAG, "signInResult: failed code=" + e.getStatusCode());
        }
    }

    private void signIn() {
        // The result returns through onActivityResult under RC_SIGN_IN.
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The connectivity check comes before any branch, so no sign-in flow starts while offline.
        if (InternetConnection.notifyUserIfNoConnection(this)) return;

        Intent intent = new Intent(this, SocialAuthActivity.class);
        // The fb and tw buttons pass soc_id 4 and 1 to SocialAuthActivity; the gplus button goes
        // through the Google sign-in client instead and returns before that activity is started.
        if (id == R.id.auth_with_fb) {
            intent.putExtra("soc_id", 4);
        } else if (id == R.id.auth_with_tw) {
            intent.putExtra("soc_id", 1);
        } else if (id == R.id.auth_with_gplus) {
            signIn();
            return;
        }
        startActivityForResult(intent, RC_AUTH);

    }
}
