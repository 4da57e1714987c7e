/*
 * Shows the account and lets the user change it. The data is fetched with RefreshUserDataTask when
 * the screen is created, and again when a child screen returns RESULT_OK with
 * EXTRA_ACTIVITY_REFRESH true. The reply's fields are copied into members and rendered. Each
 * change button passes the current values as extras and starts its screen with the one shared
 * request code. The members start as empty strings, so a click before the first reply sends empty
 * values.
 */
package com.syvavex.base.manageaccount;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.authorization.RefreshUserDataTask;
import com.syvavex.base.httpserver.HTTPClient;
import com.zenberel.utils.Log;
import com.zenberel.utils.ParseUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * Account hub: shows the account ("account" action) and opens the screens that change it.
 */
public class ManageAccountActivity extends BaseActivity {

    /** Secret questions offered at the full registration, and their numbers sent to the server. */
    public static String[] secretQuestionsList = {
            "What is your mother's maiden name?",
            "What was the name of your first pet?",
            "In what city were you born?",
            "What was the name of your first school?",
            "What is your favorite book?"
    };
    /**
     * Parallel to secretQuestionsList: the question at position i is sent as
     * secretQuestionIndexes[i], so the first question is sent as 1.
     */
    public static int[] secretQuestionIndexes = {1, 2, 3, 4, 5};

    /**
     * One code serves every child screen; only the EXTRA_ACTIVITY_REFRESH flag in the result
     * decides whether to reload.
     */
    private static final int RC_CHANGE = 1;

    private TextView loginView;
    private TextView nameView;
    private TextView emailView;
    private TextView addressView;
    private TextView balanceView;

    private String firstName = "";
    private String lastName = "";
    private String email = "";
    private String country = "";
    private String state = "";
    private String city = "";
    private String province = "";
    private String address = "";
    /**
     * Stays 0 until a reply carries a valid avatar_id.
     */
    private int avatarId;

    @Override
    public boolean isAuthorizationRequires() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manage_account_layout);

        loginView = (TextView) findViewById(R.id.loginView);
        nameView = (TextView) findViewById(R.id.nameView);
        emailView = (TextView) findViewById(R.id.emailView);
        addressView = (TextView) findViewById(R.id.addressView);
        balanceView = (TextView) findViewById(R.id.balanceView);

        refresh();
    }

    private void refresh() {
        // Only the success callback is handled here; the screen redraws when the reply arrives.
        new RefreshUserDataTask(this, new RefreshUserDataTask.OnRefreshUserDataListener() {
            @Override
            public void onRefreshSuccess(@NonNull Map<String, String> info) {
                showAccount(info);
            }
        }).execute();
    }

    private void showAccount(Map<String, String> info) {
        try {
            // real_name arrives as JSON text, because requestAction turns nested objects into
            // their JSON text. Any failure reading it is caught and logged, and the names keep
            // their earlier values.
            JSONObject realName = new JSONObject(info.get("real_name"));
            firstName = ParseUtils.objToStr(realName.getString("first_name"));
            lastName = ParseUtils.objToStr(realName.getString("last_name"));
        } catch (Exception e) {
            Log.w("Cannot read the real name");
        }
        email = ParseUtils.objToStr(info.get("email"));
        // The reply holds a country code, converted here to the display name that the address
        // screen is given.
        country = countryName(ParseUtils.objToStr(info.get("country")));
        state = ParseUtils.objToStr(info.get("state"));
        city = ParseUtils.objToStr(info.get("city"));
        province = ParseUtils.objToStr(info.get("province"));
        address = ParseUtils.objToStr(info.get("address"));
        try {
            // A missing or non-numeric avatar_id makes parseInt throw, which resets the id to 0.
            avatarId = Integer.parseInt(info.get("avatar_id"));
        } catch (Exception e) {
            avatarId = 0;
        }

        // The login shown comes from the web session, not from this reply.
        loginView.setText(String.format(getString(R.string.manage_account_login), HTTPClient.getInstance().getUser()));
        nameView.setText(String.format(getString(R.string.manage_account_name), firstName, lastName));
        emailView.setText(String.format(getString(R.string.manage_account_email), email));
        // The format receives address, city and country in that order, and state and province are
        // not shown.
        addressView.setText(String.format(getString(R.string.manage_account_address), address, city, country));
        Float balance = HTTPClient.getInstance().currentUserInfo.accountBalance;
        // A null balance shows empty text. Otherwise it has two decimals in the default locale,
        // for example 12.5 becomes "12.50".
        balanceView.setText(balance == null ? "" : String.format(getString(R.string.manage_account_balance), String.format("%.2f", balance)));
    }

    /** The server keeps the country code that CountriesManager gives; the screens show the country name. */
    private static String countryName(String code) {
        // A linear search over every name. "DE" returns "Germany", and an unknown code such as
        // "XX" is returned unchanged and shown as it is.
        for (String name : CountriesManager.countryList()) {
            if (code.equals(CountriesManager.getCode(name))) {
                return name;
            }
        }
        return code;
    }

    public void changeLoginClick(View view) {
        Intent intent = new Intent(this, ChangeLoginActivity.class);
        intent.putExtra("EXTRA_LOGIN", HTTPClient.getInstance().getUser());
        startActivityForResult(intent, RC_CHANGE);
    }

    public void changeNameClick(View view) {
        Intent intent = new Intent(this, ChangeNameActivity.class);
        intent.putExtra("EXTRA_FIRSTNAME", firstName);
        intent.putExtra("EXTRA_LASTNAME", lastName);
        startActivityForResult(intent, RC_CHANGE);
    }

    public void changeEmailClick(View view) {
        Intent intent = new Intent(this, ChangeEmailActivity.class);
        intent.putExtra("EXTRA_EMAIL", email);
        startActivityForResult(intent, RC_CHANGE);
    }

    public void changeAddressClick(View view) {
        Intent intent = new Intent(this, ChangeAddressActivity.class);
        intent.putExtra("EXTRA_COUNTRY", country);
        intent.putExtra("EXTRA_STATE", state);
        intent.putExtra("EXTRA_CITY", city);
        intent.putExtra("EXTRA_PROVINCE", province);
        intent.putExtra("EXTRA_ADDRESS", address);
        startActivityForResult(intent, RC_CHANGE);
    }

    public void changeIconClick(View view) {
        Intent intent = new Intent(this, ChangeIconActivity.class);
        intent.putExtra("avatar_id", avatarId);
        startActivityForResult(intent, RC_CHANGE);
    }

    public void changePasswordClick(View view) {
        startActivityForResult(new Intent(this, ChangePasswordActivity.class), RC_CHANGE);
    }

    public void balanceClick(View view) {
        startActivityForResult(new Intent(this, BalanceActivity.class), RC_CHANGE);
    }

    public void cashoutClick(View view) {
        startActivityForResult(new Intent(this, CashoutActivity.class), RC_CHANGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled child screens, and those that set no refresh flag, leave the shown data as it
        // is.
        if (requestCode == RC_CHANGE && resultCode == RESULT_OK && data != null
                && data.getBooleanExtra("EXTRA_ACTIVITY_REFRESH", false)) {
            refresh();
        }
    }
}
