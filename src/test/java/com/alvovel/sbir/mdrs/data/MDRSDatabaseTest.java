/*
 * Tests MDRSDatabase and its open helper against a real SQLite file under Robolectric. The cases
 * are gauge insert-or-update with its personnel, event grouping across one person's gauges, the
 * time EventGroup takes when an event is added, and an upgrade from schema version 17. The gauge
 * helper builds a gauge with a fresh Personnel matched only by ediPi. The event helper builds
 * MODERATE events from the gauge's id, so a gauge must be stored before its events are built.
 */
package com.alvovel.sbir.mdrs.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alvovel.sbir.mdrs.app.MDRSApplication;
import com.alvovel.sbir.mdrs.data.model.Event;
import com.alvovel.sbir.mdrs.data.model.EventGroup;
import com.alvovel.sbir.mdrs.data.model.Gauge;
import com.alvovel.sbir.mdrs.data.model.Personnel;
import com.alvovel.sbir.mdrs.data.type.DeviceMode;
import com.alvovel.sbir.mdrs.data.type.DeviceMountLocations;
import com.alvovel.sbir.mdrs.data.type.DeviceState;
import com.alvovel.sbir.mdrs.data.type.EventCode;
import com.alvovel.sbir.mdrs.data.type.SeverityLevel;
import com.alvovel.sbir.mdrs.data.type.WirelessState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MDRSDatabaseTest {
    /**
     * Each call makes a new Personnel object; two gauges with the same ediPi must still end up on
     * one stored person, as the first test checks.
     */
    private static Gauge gauge(String serial, String ediPi) {
        Personnel personnel = new Personnel();
        personnel.setEdiPi(ediPi);
        personnel.setHighestSeverityEvent(SeverityLevel.NO_EVENT_RECORDED);
        Gauge gauge = new Gauge();
        gauge.setDeviceUID("UID-" + serial);
        gauge.setSerialNumber(serial);
        gauge.setFirmwareVersion("1.0");
        gauge.setMountLocation(DeviceMountLocations.HEAD);
        gauge.setLastSyncTime(new Date());
        gauge.setDeviceMode(DeviceMode.PERSONNEL);
        gauge.setDeviceState(DeviceState.ON);
        gauge.setWirelessState(WirelessState.ACTIVATED);
        gauge.setHighestSeverityEvent(SeverityLevel.NO_EVENT_RECORDED);
        // A fixed activation time, so two gauges built with the same serial count as the same
        // gauge in InsertOrUpdateGauge.
        gauge.setActivationTime(new Date(1_600_000_000_000L));
        gauge.setUserName("Doe");
        gauge.setPersonnel(personnel);
        return gauge;
    }

    @Test
    public void storesAndReadsAGaugeWithItsPersonnel() {
        MDRSDatabase database = ((MDRSApplication) RuntimeEnvironment.getApplication()).database;
        // InsertOrUpdateGauge returns the row id that getGauge takes; true is passed where the
        // linked Personnel is read back, false where only its id is needed.
        long id = database.InsertOrUpdateGauge(gauge("0A1B", "1234567890"));

        Gauge stored = database.getGauge(id, true);
        assertEquals("0A1B", stored.getSerialNumber());
        assertEquals("Doe", stored.getUserName());
        assertEquals("1234567890", stored.getPersonnel().getEdiPi());

        // Same serial and activation time updates the row; another serial of the same person
        // joins that person.
        assertEquals(id, database.InsertOrUpdateGauge(gauge("0A1B", "1234567890")));
        long second = database.InsertOrUpdateGauge(gauge("0C2D", "1234567890"));
        assertNotEquals(id, second);
        assertEquals(stored.getPersonnelId(), database.getGauge(second, false).getPersonnelId());
    }

    /**
     * Copies gauge.getId() at build time, so it must be called after the gauge has been stored.
     */
    private static Event event(Gauge gauge, long gaugeEventId, long time) {
        Event event = new Event();
        event.setGauge(gauge);
        event.setGaugeId(gauge.getId());
        event.setGaugeEventId(gaugeEventId);
        event.setEventCode(new EventCode(EventCode.MODERATE));
        event.setTime(new Date(time));
        return event;
    }

    @Test
    public void eventsOfOnePersonsGaugesShareGroupsAndCountThemFromPersonnelId128On() {
        MDRSDatabase database = ((MDRSApplication) RuntimeEnvironment.getApplication()).database;
        // 127 other people come first, so the tested person is stored next and gets id 128, as the
        // assert below checks.
        for (int i = 0; i < 127; i++) {
            Personnel other = new Personnel();
            other.setEdiPi("other" + i);
            database.save(other);
        }
        Gauge head = gauge("0A1B", "1234567890");
        Gauge shoulder = gauge("0C2D", "1234567890");
        database.InsertOrUpdateGauge(head);
        database.InsertOrUpdateGauge(shoulder);
        // The shoulder object is given its personnel id by the insert, which is what is read here.
        assertEquals(128L, (long) shoulder.getPersonnelId());

        Event first = event(head, 1, 1_600_000_000_000L);
        // 60,000 ms, one minute, after the head gauge's event; though from another gauge, it must
        // join the same group.
        Event near = event(shoulder, 1, 1_600_000_060_000L);
        database.InsertOrUpdateEvent(first);
        database.InsertOrUpdateEvent(near);
        assertEquals(first.getEventGroupId(), near.getEventGroupId());

        // A new group from the shoulder gauge counts on from the stored row, not its stale copy.
        database.InsertOrUpdateEvent(event(shoulder, 2, 1_600_001_200_000L));
        // Read back by id from the database, so the count checked is the persisted one.
        assertEquals(2, database.getPersonnel(128L, false).getNumberOfEventGroups());
    }

    @Test
    public void addingAnEventToAGroupLeavesTheFirstEventsTime() {
        Gauge gauge = gauge("0A1B", "1234567890");
        // This test never stores the gauge, so the personnel id is set directly.
        gauge.setPersonnelId(1L);
        Event first = event(gauge, 1, 1_600_000_000_000L);
        EventGroup group = new EventGroup(first);
        group.AddEvent(event(gauge, 2, 1_600_000_060_000L));
        // The group time lies midway between its two events: (1,600,000,000,000 +
        // 1,600,000,060,000) / 2 = 1,600,000,030,000.
        assertEquals(1_600_000_030_000L, group.getEventTime().getTime());
        // AddEvent must not move the first event's own time to the group's time.
        assertEquals(1_600_000_000_000L, first.getTime().getTime());
    }

    @Test
    public void upgradeFromVersion17KeepsPersonnelNotes() {
        Context context = RuntimeEnvironment.getApplication();
        // Deleting first makes the test build the old file from nothing, whatever earlier tests
        // left behind.
        context.deleteDatabase(MDRSDatabaseOpenHelper.NAME);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(MDRSDatabaseOpenHelper.NAME), null);
        // These statements list column names with no types, which SQLite accepts; they lay out the
        // tables the version-17 upgrade starts from.
        for (String table : new String[] {
                "unit_summary(ID, unit_ID, date_created, highest_event_severity, is_active, hibernate_time, monitor_time, standby_time, usb_time, wireless_state, summary_threshold, moderate_threshold, severe_threshold, accel_threshold, space_used, memory_used, device_state, total_num_events, event_sync, battery_level, capacity_used, predicted_avg_current, self_test_flags, num_button_presses, events_missing_flag)",
                "unit(ID, assignment_ID, device_ID, activation_time, device_mode, unit_name, user_name)",
                "assignment(ID, identifier, is_right_shoulder, is_active)",
                "device(ID, UID, UID_rev_code, serial_number, mount_location, FW_version, ICD_version, B3var100, B3var101, nominal_capacity, permLog_revCode, EOL, kPa_per_ADC_LSB, Vpressure_low_counts)",
                "event(ID, unit_ID, event_group_ID, event_number, event_time, event_type, peak_pressure, peak_acceleration, total_impulse, raw_data_exists, baseline_pressure, false_event_counts, false_event_ignore_counts, accel_data_ID, pressure_data_ID, pressure_ref_level, temperature, vdd, vbias_raw, vexcite_raw, bpressure_error, baccel_error, NIE, NIE_change_date)",
                "event_group(ID, priority_flag)",
                "accel_data(ID, fast_sample_rate, slow_sample_rate, fast_pre_event_samples, fast_num_samples, slow_num_samples, x_accel, y_accel, z_accel, m_accel)",
                "pressure_data(ID, sample_rate, pre_event_samples, num_samples, data_raw)",
                "event_note(ID, event_group_ID, note_text, originator, date_created)",
                "unit_note(ID, unit_ID, note_text, originator, date_created)",
                "personnel_note(ID, personnel_ID, note_text, originator, date_created)"}) {
            old.execSQL("CREATE TABLE " + table);
        }
        // The note refers to personnel id 1, and the query after the upgrade looks it up by that
        // same id.
        old.execSQL("INSERT INTO assignment VALUES (1, '1234567890', 0, 1)");
        old.execSQL("INSERT INTO personnel_note VALUES (1, 1, 'Hearing checked', 'Medic', 0)");
        // setVersion writes SQLite's user_version, which an open helper compares with its own
        // version to decide whether onUpgrade runs.
        old.setVersion(17);
        old.close();

        // Opening through MDRSDatabaseOpenHelper runs the upgrade from 17 before the query reads
        // the notes table.
        Cursor notes = new MDRSDatabaseOpenHelper(context).getReadableDatabase()
                .rawQuery("SELECT note_text FROM personnel_note WHERE personnel_ID = 1", null);
        assertTrue(notes.moveToFirst());
        assertEquals("Hearing checked", notes.getString(0));
        notes.close();
    }
}
