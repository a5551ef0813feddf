/*
 * A preference screen built from R.xml.preferences whose values are stored in the same file Home
 * reads.
 */
package com.ixvizo.dlauncher;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The launcher's settings, stored in the "launcher_prefs" preferences that Home reads on resume.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before addPreferencesFromResource, because the preferences read their
        // file as they are added; called later, they would stay bound to the default file.
        getPreferenceManager().setSharedPreferencesName("launcher_prefs");
        addPreferencesFromResource(R.xml.preferences);
    }
}
