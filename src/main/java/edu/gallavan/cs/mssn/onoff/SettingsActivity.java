package edu.gallavan.cs.mssn.onoff;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the option_* preferences that MainActivity reads from the default SharedPreferences.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
