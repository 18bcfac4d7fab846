/*
 * Robolectric tests for the event-group details screen. Each test starts from a fresh person, head
 * and chest gauges, and one SEVERE head event in its own group. Tests may add a chest event to
 * that group or pressure data to the first event. They then open the screen by group id and act on
 * the events list, the pressure and body-load page, the flag, and the notes. Results are checked
 * by reloading the group or person from the database.
 */
package com.alvovel.sbir.mdrs.activity;

import static com.alvovel.sbir.mdrs.MainLooper.await;
import static com.alvovel.sbir.mdrs.activity.DetailsFixtures.database;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alvovel.sbir.mdrs.Commercial.R;
import com.alvovel.sbir.mdrs.data.model.Event;
import com.alvovel.sbir.mdrs.data.model.EventGroup;
import com.alvovel.sbir.mdrs.data.model.EventNote;
import com.alvovel.sbir.mdrs.data.model.Gauge;
import com.alvovel.sbir.mdrs.data.model.Personnel;
import com.alvovel.sbir.mdrs.data.model.PressureData;
import com.alvovel.sbir.mdrs.data.type.DeviceMountLocations;
import com.alvovel.sbir.mdrs.data.type.EventCode;
import com.alvovel.sbir.mdrs.widget.Graph;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventGroupDetailsActivityTest {
    /**
     * These initialisers run again for every test, so each test starts with one group holding a
     * single head event (SEVERE, peak 400, time 1000).
     */
    private Personnel personnel = DetailsFixtures.person();
    private Gauge head = DetailsFixtures.gauge(personnel, DeviceMountLocations.HEAD, 80);
    private Gauge chest = DetailsFixtures.gauge(personnel, DeviceMountLocations.CHEST, 80);
    private Event first = DetailsFixtures.event(head, null, EventCode.SEVERE, 400, 1000);
    private long groupId = first.getEventGroupId();

    /** Starts the screen and waits for its pages, which come with the loaded group. */
    private EventGroupDetailsActivity open() throws Exception {
        Intent intent = new Intent().putExtra("EXTRA_EVENT_GROUP_ID", groupId);
        EventGroupDetailsActivity activity = Robolectric.buildActivity(EventGroupDetailsActivity.class, intent).setup().get();
        await(() -> activity.findViewById(R.id.notes_list) != null);
        return activity;
    }

    private EventGroup stored() {
        // Reloads the group from the database so the asserts see what the screen saved, not the
        // screen's in-memory copy.
        return database().getEventGroup(groupId, true, true);
    }

    @Test
    public void listsTheEventsAndTickingNieSavesItWithANote() throws Exception {
        // Passing the loaded group adds a chest event (MODERATE, 100, time 1100) to the same group
        // instead of making a new one.
        DetailsFixtures.event(chest, database().getEventGroup(groupId, false, false), EventCode.MODERATE, 100, 1100);
        EventGroupDetailsActivity activity = open();
        final RecyclerView events = activity.findViewById(R.id.event_group_details_events_list);
        await(() -> events.getChildCount() == 2);
        assertEquals("Head", ((TextView) events.getChildAt(0).findViewById(R.id.event_group_details_events_list_item_mount_location)).getText().toString());
        assertEquals("Chest", ((TextView) events.getChildAt(1).findViewById(R.id.event_group_details_events_list_item_mount_location)).getText().toString());
        // Neither event has pressure data here, so the pressure page shows its no-data view.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.event_group_details_pressure_no_data).getVisibility());

        // Ticking NIE on the chest row (position 1) must save the flag and a change date, and add
        // one note named "Operator".
        events.getChildAt(1).findViewById(R.id.event_group_details_events_list_item_nie).performClick();
        await(() -> stored().getEvents().get(1).isNie());
        assertNotNull(stored().getEvents().get(1).getNieChangeDate());
        final RecyclerView notes = activity.findViewById(R.id.notes_list);
        await(() -> notes.getChildCount() == 1);
        assertEquals("Operator", ((TextView) notes.getChildAt(0).findViewById(R.id.notes_list_item_name)).getText().toString());
    }

    @Test
    public void pressurePageDrawsEventsWithDataAndShoulderChoiceIsSaved() throws Exception {
        PressureData data = new PressureData();
        // Ten raw samples at sample rate 100 with 10 pre-event samples are saved. They are linked
        // only to the head event, so the graph must hold one series even though the group has two
        // events.
        data.setSampleRate(100);
        data.setPreEventSamples(10);
        data.setDataRaw(new short[] {0, 5, 40, 20, 10, 5, 0, -5, 0, 0});
        database().save(data);
        first.setPressureDataId(data.getId());
        database().save(first);
        DetailsFixtures.event(chest, database().getEventGroup(groupId, false, false), EventCode.MODERATE, 100, 1100);

        EventGroupDetailsActivity activity = open();
        final Graph graph = activity.findViewById(R.id.event_group_details_pressure_graph);
        await(() -> graph.getVisibility() == View.VISIBLE);
        assertEquals(1, graph.getData().size());

        // Choosing right on the body-load control is saved on the person, not on the group.
        activity.findViewById(R.id.event_group_details_body_load_right).performClick();
        await(() -> database().getPersonnel(personnel.getId(), false).isRightShoulder());
    }

    @Test
    public void addedNoteAndPriorityFlagAreStored() throws Exception {
        final EventGroupDetailsActivity activity = open();
        // The flag view stays hidden until the group has loaded, so clicking before this wait
        // could hit nothing.
        await(() -> activity.findViewById(R.id.event_group_details_flag).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.event_group_details_flag).performClick();
        await(() -> stored().isPriorityFlag());

        ((ViewPager) activity.findViewById(R.id.event_group_details_pager)).setCurrentItem(4);
        // The pager is first moved to its fifth page (index 4), and the add-note item is clicked
        // from there.
        shadowOf(activity).clickMenuItem(R.id.action_add_note);
        // The request intent the screen started for a result is handed to the editor, so the saved
        // note belongs to this group.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        DetailsFixtures.saveNote(EditEventNoteActivity.class, request, "Seen by medic");
        EventNote note = database().getEventNotes(groupId).get(0);
        assertEquals("Seen by medic", note.getNoteText());
    }
}
