/*
 * Shows the preference screen defined in R.xml.preferences, using PreferenceActivity, which loads
 * it straight from the XML resource.
 */
package app.ixbeFen.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import app.ixbeFen.R;

/** Hosts the settings preferences, among them ClearPasswordPreference. */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
