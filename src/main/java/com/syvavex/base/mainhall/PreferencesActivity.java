/*
 * Fills its screen from R.xml.preferences in onCreate and adds nothing else, so storing each
 * setting is left to the framework's PreferenceActivity.
 */
package com.syvavex.base.mainhall;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.syvavex.base.R;

/**
 * Preferences screen on R.xml.preferences. Games may subclass it (BaseApplication.getPreferencesActivityClass()).
 */
public class PreferencesActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
