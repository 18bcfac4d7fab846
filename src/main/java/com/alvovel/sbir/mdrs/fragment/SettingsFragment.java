/*
 * Builds the settings screen from two preference XML resources and makes the info entry open
 * InfoActivity. onCreate builds it once, and loadPreferences can rebuild it later.
 */
package com.alvovel.sbir.mdrs.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.alvovel.sbir.mdrs.Commercial.R;
import com.alvovel.sbir.mdrs.activity.InfoActivity;

/**
 * Shows the user's settings.
 */
public final class SettingsFragment extends PreferenceFragment {
    /**
     * Public so it can be called again to rebuild. Without the null reset,
     * addPreferencesFromResource would add a second copy of every item to the current screen.
     */
    public final void loadPreferences() {
        // Clear the current screen before loading the preferences.
        setPreferenceScreen(null);
        addPreferencesFromResource(R.xml.preferences);
        // Loaded second, so these items follow the general ones. One of the two resources must
        // define the info key, or findPreference below returns null.
        addPreferencesFromResource(R.xml.specialized_preferences);

        // Open the information activity.
        findPreference(getResources().getString(R.string.info_key))
                .setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {
                            @Override public boolean onPreferenceClick(
                                    Preference preference) {
                                startActivity(new Intent(getActivity(),
                                        InfoActivity.class));
                                return true;
                            }
                        });
    }

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadPreferences();
    }
}
