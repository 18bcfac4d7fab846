/*
 * Drives SettingsActivity under Robolectric and checks its effects through the application's
 * shared preferences and formatter rather than through the screen alone. One test changes a list
 * preference and reads the formatted pressure back. Another seeds keys with non-default values,
 * runs the reset menu item and its confirmation dialog, and checks which keys went back to their
 * defaults. The last sizes the database file on disk before checking the version and size
 * summaries.
 */
package com.alvovel.sbir.mdrs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.alvovel.sbir.mdrs.Commercial.R;
import com.alvovel.sbir.mdrs.app.MDRSApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The Robolectric application, shared with the activity, so the preferences written and read
     * here are the same ones the screen uses.
     */
    private final MDRSApplication app = (MDRSApplication) RuntimeEnvironment.getApplication();

    private static PreferenceFragment fragment(SettingsActivity activity) {
        // The settings screen is a framework PreferenceFragment registered under this tag, so it
        // is found through getFragmentManager, not the support manager.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("TAG_SETTINGS_FRAGMENT");
    }

    @Test
    public void pickedPressureUnitIsReadBackByTheFormatter() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListPreference unit = (ListPreference) fragment(activity).findPreference(app.getString(R.string.pressure_unit_key));
        // setValueIndex stores the value, so the formatter sees psi at once and renders 400 as
        // 14.5 psi.
        unit.setValueIndex(unit.findIndexOfValue(app.getString(R.string.pressure_value_psi)));
        assertEquals("14.5 psi", app.formatter.formatPressure(400));
    }

    @Test
    public void resetPutsBackExactlyTheNamedSettings() {
        // Keys reset by the dialog, each with the default the screen puts back.
        int[][] reset = {{R.string.scan_timeout_key, R.string.scan_timeout_default_value},
                {R.string.connection_timeout_key, R.string.connection_timeout_timeout_default_value},
                {R.string.temperature_unit_key, R.string.temperature_value_celsius},
                {R.string.pressure_unit_key, R.string.pressure_unit_default_value},
                {R.string.time_zone_key, R.string.time_zone_default_value}};
        SharedPreferences.Editor editor = app.preferences.edit();
        // Every reset key gets the value "1"; a key that the reset misses would keep it and fail
        // the check further down.
        for (int[] key : reset) editor.putString(app.getString(key[0]), "1");
        // clear_led_on_connect is also reset, to false, while the scan mode, raw-data transfer and
        // last-scan keys seeded below must survive the reset unchanged.
        editor.putBoolean(app.getString(R.string.clear_led_on_connect_key), true);
        editor.putString(app.getString(R.string.scan_mode_key), "1");
        editor.putBoolean(app.getString(R.string.transfer_raw_data_key), true);
        // commit() writes synchronously, so all seeded values are in place before the activity
        // starts.
        editor.putLong(app.getString(R.string.last_scan_key), 1).commit();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        shadowOf(activity).clickMenuItem(R.id.action_reset_settings);
        // Idling lets the confirmation DialogFragment attach, so it can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("confirm_reset");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A second idle lets the work of the positive button run before the preferences are read.
        shadowOf(Looper.getMainLooper()).idle();

        // Reading with the default as the fallback passes both when the reset wrote the default
        // and when it removed the key.
        for (int[] key : reset) assertEquals(app.getString(key[1]), app.preferences.getString(app.getString(key[0]), app.getString(key[1])));
        assertFalse(app.getBooleanPreference(R.string.clear_led_on_connect_key, false));
        assertEquals("1", app.getStringPreference(R.string.scan_mode_key, null));
        assertTrue(app.getBooleanPreference(R.string.transfer_raw_data_key, false));
        assertEquals(1, app.preferences.getLong(app.getString(R.string.last_scan_key), 0));
    }

    @Test
    public void summariesShowVersionAndDatabaseSize() throws Exception {
        File database = app.getDatabasePath("mdrs_data");
        // The file is created under the app's own database path so the size summary has something
        // to measure.
        database.getParentFile().mkdirs();
        try (RandomAccessFile file = new RandomAccessFile(database, "rw")) {
            // 2,500,000 bytes is shown as 2.5 MB, so the summary counts a megabyte as 1,000,000
            // bytes; with 1,048,576 it would read about 2.4.
            file.setLength(2500000);
        }
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment settings = fragment(activity);
        assertEquals("1.0", settings.findPreference(app.getString(R.string.mdrs_version_key)).getSummary());
        assertEquals("2.5 MB", settings.findPreference(app.getString(R.string.mdrs_database_key)).getSummary());
    }
}
