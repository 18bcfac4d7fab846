/*
 * Helpers that save the rows the details-screen tests need (one person, gauges, events and their
 * groups) through the app's MDRSDatabase. They also drive a note editor through a full save.
 * Saving a row assigns the id that later rows and intent extras refer to. A person must therefore
 * be saved before its gauges, and a gauge before its events.
 */
package com.alvovel.sbir.mdrs.activity;

import static com.alvovel.sbir.mdrs.MainLooper.await;

import android.content.Intent;
import android.widget.EditText;

import com.alvovel.sbir.mdrs.Commercial.R;
import com.alvovel.sbir.mdrs.app.MDRSApplication;
import com.alvovel.sbir.mdrs.data.MDRSDatabase;
import com.alvovel.sbir.mdrs.data.model.Event;
import com.alvovel.sbir.mdrs.data.model.EventGroup;
import com.alvovel.sbir.mdrs.data.model.Gauge;
import com.alvovel.sbir.mdrs.data.model.Personnel;
import com.alvovel.sbir.mdrs.data.type.DeviceMountLocations;
import com.alvovel.sbir.mdrs.data.type.EventCode;
import com.alvovel.sbir.mdrs.data.type.SeverityLevel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/** Rows for the details screens' tests, saved through the app's database. */
final class DetailsFixtures {
    /**
     * Holds only static helpers, so it has no instances.
     */
    private DetailsFixtures() {
    }

    /**
     * The test app's database, the same one the activities under test read and write.
     */
    static MDRSDatabase database() {
        return ((MDRSApplication) RuntimeEnvironment.getApplication()).database;
    }

    /**
     * Saving here gives the person the id that gauge() copies into each gauge.
     */
    static Personnel person() {
        Personnel personnel = new Personnel();
        personnel.setEdiPi("1234567890");
        database().save(personnel);
        return personnel;
    }

    /**
     * UID and serial are built from the mount location, so a HEAD gauge gets serial "SN-HEAD"; two
     * gauges of one person differ only by location. The last sync time is the moment of creation.
     */
    static Gauge gauge(Personnel personnel, DeviceMountLocations location, int battery) {
        Gauge gauge = new Gauge();
        gauge.setPersonnelId(personnel.getId());
        gauge.setDeviceUID("UID-" + location);
        gauge.setSerialNumber("SN-" + location);
        gauge.setFirmwareVersion("1.0");
        gauge.setUserName("Doe");
        gauge.setUnitName("Alpha");
        gauge.setMountLocation(location);
        gauge.setBatteryLevel(battery);
        gauge.setHighestSeverityEvent(SeverityLevel.NO_EVENT_RECORDED);
        gauge.setActivationTime(new Date(0));
        gauge.setLastSyncTime(new Date());
        database().save(gauge);
        return gauge;
    }

    /** An event of the gauge, in a new group unless one is given. */
    static Event event(Gauge gauge, EventGroup group, int code, int pressure, long time) {
        Event event = new Event();
        event.setGauge(gauge);
        event.setGaugeId(gauge.getId());
        event.setEventCode(new EventCode(code));
        event.setPeakOverpressure(pressure);
        event.setTime(new Date(time));
        // With no group given, a new group is built from this event and saved first, so its id
        // exists before the event stores it. Passing a loaded group instead puts several events in
        // one group.
        if (group == null) {
            group = new EventGroup(event);
            database().save(group);
        }
        event.setEventGroupId(group.getId());
        database().save(event);
        return event;
    }

    /** Opens the note editor the screen asked for with {@code request}, types a note, saves it. */
    static void saveNote(Class<? extends NoteEditActivity> editorClass, Intent request, String text) throws Exception {
        // The editor is built with the request intent the screen under test started, so the note
        // is tied to whatever the screen put in that intent.
        NoteEditActivity editor = Robolectric.buildActivity(editorClass, request).setup().get();
        ((EditText) editor.findViewById(R.id.edit_note_name)).setText("Ann");
        ((EditText) editor.findViewById(R.id.edit_note_note)).setText(text);
        // Saving with a name ("Ann") and text filled in makes the editor finish. Waiting for that
        // means the note has been saved before the caller reads the database.
        editor.saveClicked(null);
        await(editor::isFinishing);
    }
}
