package com.obtalin.callcode.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.obtalin.callcode.R;

/**
 * Settings read by PhoneState (which calls open or close the overlay) and OverlayView (its theme),
 * stored in the default shared preferences.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
