/*
 * Wraps the app's SQLite database behind methods that open a connection from the open helper, run
 * one read or one transaction through a Persister, and close the connection again. Reads build raw
 * SQL or EntityMapper where clauses and return mapped model objects. Writes mark their transaction
 * successful and then tell registered listeners which objects were saved. InsertOrUpdateEvent and
 * InsertOrUpdateGauge merge incoming records with rows matched on natural keys. The event path
 * also places each event in an event group, using a list of group affiliations cached in memory
 * across calls, while export and getSize work on the database file itself rather than through SQL.
 */
package com.alvovel.sbir.mdrs.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.os.Environment;

import com.google.common.base.Preconditions;
import com.alvovel.sbir.database.EntityMapper;
import com.alvovel.sbir.database.Persister;
import com.alvovel.sbir.mdrs.data.model.Event;
import com.alvovel.sbir.mdrs.data.model.EventGroup;
import com.alvovel.sbir.mdrs.data.model.EventGroupAffiliation;
import com.alvovel.sbir.mdrs.data.model.EventNote;
import com.alvovel.sbir.mdrs.data.model.Gauge;
import com.alvovel.sbir.mdrs.data.model.GaugeNote;
import com.alvovel.sbir.mdrs.data.model.Personnel;
import com.alvovel.sbir.mdrs.data.model.PressureData;
import com.alvovel.sbir.mdrs.data.model.dashboard.GaugeSummary;
import com.alvovel.sbir.mdrs.data.model.dashboard.PersonnelDetails;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Data access entry point; the instance lock on the synchronized methods serializes database work
 * and also guards the listener list and the affiliation cache.
 */
public class MDRSDatabase {
    /**
     * Callback for code that must react to writes; it is called with each object persisted by
     * save, InsertOrUpdateEvent or InsertOrUpdateGauge, after the transaction has been marked
     * successful.
     */
    public interface Listener {
        void objectSaved(Object savedObject);
    }

    /**
     * Used both by the open helper and to locate the database file for export and getSize.
     */
    private Context context;
    /**
     * Each method takes a fresh readable or writable database from this helper and closes it
     * before returning, so no connection is held between calls.
     */
    private MDRSDatabaseOpenHelper helper;
    /**
     * Mutated only through the synchronized addListener and removeListener; notification iterates
     * over a copy.
     */
    private List<Listener> listeners = new ArrayList<>();
    /**
     * Lazily loaded cache of every affiliation row for all personnel; it stays null until the
     * first group search and is then appended to only after a successful InsertOrUpdateEvent, so
     * delete and save do not update it.
     */
    private List<EventGroupAffiliation> eventGroupAffiliations = null;

    public MDRSDatabase(Context context) {
        this.context = context;
        helper = new MDRSDatabaseOpenHelper(context);
    }

    /**
     * Finds an existing group of the event's person that this gauge has not joined yet and whose
     * event time lies within five minutes of the event. Example: affiliations for person 7 are
     * (group 1, gauge 10) and (group 2, gauge 11); an event from gauge 10 leaves only group 2 as a
     * candidate, so ids becomes "2," and is then trimmed to "2". Returns null when there is no
     * candidate or the nearest one is too far away.
     */
    private EventGroup SearchForEventGroup(Persister persister, Event anEvent) {
        Long personnelId = anEvent.getGauge().getPersonnelId();
        Long gaugeId = anEvent.getGaugeId();
        long eventTime = anEvent.getTime().getTime();

        // The first call loads the whole table; later calls reuse the list, which is why
        // InsertOrUpdateEvent appends the rows it creates.
        if (eventGroupAffiliations == null) {
            eventGroupAffiliations = persister.query(EventGroupAffiliation.class, null);
        }
        // Maps each group id of this person to the gauges already affiliated with it, merging
        // duplicate group ids into one list.
        HashMap<Long, List<Long>> eventGroupGauges = new HashMap<Long, List<Long>>();
        for(EventGroupAffiliation aff : eventGroupAffiliations) {
            if(personnelId.equals(aff.getPersonnelId())){
                if(eventGroupGauges.containsKey(aff.getEventGroupId()) == false){
                    List<Long> gaugeIds = new ArrayList<Long>();
                    gaugeIds.add(aff.getGaugeId());
                    eventGroupGauges.put(aff.getEventGroupId(), gaugeIds);
                }
                else{
                    eventGroupGauges.get(aff.getEventGroupId()).add(aff.getGaugeId());
                }
            }
        }

        StringBuilder idList = new StringBuilder();
        //collect ids of the groups this gauge is not yet part of
        for(Map.Entry<Long, List<Long>> ent : eventGroupGauges.entrySet()){
            // A gauge contributes at most one event per group, so groups that already hold this
            // gauge are skipped.
            if(ent.getValue().contains(gaugeId) == false) {
                idList.append(ent.getKey());
                idList.append(",");
            }
        }
        String ids = idList.toString();
        // No candidate groups means the caller must create a new group.
        if(ids.length() == 0)
            return null;

        // Drops the trailing comma so the IN list is valid SQL.
        ids = ids.substring(0, ids.length()-1);
        // load the candidate event groups of this person
        List<EventGroup> groups =
                persister.rawQuery(EventGroup.class,
                        String.format(Locale.ENGLISH,
                                "SELECT * FROM event_group " +
                                        "WHERE ID IN (%1$s)", ids));

        if (groups.isEmpty()) return null;

        // Linear scan for the smallest absolute time difference; because the comparison is strict,
        // ties keep the group that comes first in the query result.
        EventGroup closest = groups.get(0);
        double closestTime = Math.abs(closest.getEventTime().getTime() - eventTime) ;
        for (int i=1; i<groups.size(); i++) {
            EventGroup group = groups.get(i);
            double time = Math.abs(group.getEventTime().getTime() - eventTime);
            if (time < closestTime) {
                closest = group;
                closestTime = time;
            }
        }
        // groups more than five minutes away from the event do not match
        if(closestTime > 300000.0) return null;

        return closest;
    }

    /**
     * Iterating over a copy lets a listener add or remove listeners during its callback without a
     * ConcurrentModificationException.
     */
    private void notifyListenersOfSave(Object object) {
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.objectSaved(object);
        }
    }

    /**
     * Turns a user filter into a LIKE pattern that matches anywhere in the value, with * acting as
     * a wildcard. Example: O'Neil*A becomes %O''Neil%A%, and a null or empty filter becomes %,
     * which matches every non-null value.
     */
    private static String prepareUnitNameFilter(String unitName) {
        if (unitName == null || unitName.isEmpty())
            return "%";
        // quotes are doubled because the filter is placed inside a SQL string literal
        return "%" + unitName.replace("'", "''").replace("*","%") + "%";
    }

    /**
     * Returns the gauge event ids of events that have raw data but are missing
     * pressure or acceleration data.
     *
     * Note, this method is different than the Gauge.isEventsMissingFlag, which marks
     * gaps in the gauge's event history.
     **/
    public synchronized List<Long> GetEventsMissingFullData(Long gaugeId) {
        // Only integer cells are added, so a row whose gauge_event_ID is NULL is skipped; the list
        // comes back in ascending order and is empty when nothing qualifies.
        List<Long> result = new ArrayList<>();

        try (SQLiteDatabase database = helper.getReadableDatabase()) {
            String query =
                "SELECT gauge_event_ID FROM event WHERE gauge_ID = "
                        + gaugeId.toString()
                        + " AND raw_data_exists_flag = 1 AND "
                        + "(accel_data_ID IS NULL OR pressure_data_ID IS NULL)"
                        + " ORDER BY gauge_event_ID ASC";
            Cursor cursor = database.rawQuery(query, null);
            while (cursor.moveToNext()) {
                if(cursor.getType(0) == Cursor.FIELD_TYPE_INTEGER)
                    result.add(cursor.getLong(0));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Returns the highest gauge event id of the gauge, or null if it has no events.
     **/
    public synchronized Long GetLastEventForGauge(Long gaugeId) {
        Long result = null;

        // MAX over zero rows still returns one row holding NULL, so the type check, not
        // moveToFirst, is what leaves the result null for a gauge without events.
        try (SQLiteDatabase database = helper.getReadableDatabase()) {
            String query =
                    "SELECT MAX(gauge_event_ID) FROM event WHERE gauge_ID = "
                            + gaugeId.toString();
            Cursor cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst() &&
                    cursor.getType(0) == Cursor.FIELD_TYPE_INTEGER) {
                result = (cursor.getLong(0));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Upserts one event reported by a gauge, matching an existing row on gauge id plus gauge event
     * id, saving any new sensor data, assigning an event group, and raising the person's highest
     * severity. Every write happens in one transaction; listeners are notified only after it is
     * marked successful.
     */
    public synchronized void InsertOrUpdateEvent(Event event) {
        SQLiteDatabase database = helper.getWritableDatabase();
        database.beginTransaction();
        try {
            Persister persister = new Persister(database);

            String matchingGaugeIdStatement =
                    EntityMapper.fieldWhereClause(
                            Event.class, "gaugeId", event.getGaugeId());
            String matchingEventIdStatement =
                    EntityMapper.fieldWhereClause(
                            Event.class, "gaugeEventId", event.getGaugeEventId());
            List<Event> existingEvents =
                    persister.query(
                            Event.class,
                            matchingGaugeIdStatement
                                    + " AND " + matchingEventIdStatement);
            // Carries over the values stored on the existing row (row id, group, data links and
            // NIE state) so that re-reading the same event updates that row instead of adding a
            // second one, and the steps below do not repeat their work.
            if (!existingEvents.isEmpty()) {
                Event existingEvent = existingEvents.get(0);
                event.setId(existingEvent.getId());
                event.setEventGroupId(existingEvent.getEventGroupId());
                event.setPressureDataId(existingEvent.getPressureDataId());
                event.setAccelerationDataId(existingEvent.getAccelerationDataId());
                event.setNie(existingEvent.isNie());
                event.setNieChangeDate(existingEvent.getNieChangeDate());
            }

            boolean accelSaved = false;
            // Sensor data is written only when the event has none linked yet, so an event that is
            // synced again does not store its data twice.
            if (event.getAccelerationDataId() == null && event.getAccelData() != null) {
                persister.save(event.getAccelData());
                event.setAccelerationDataId(event.getAccelData().getId());
                accelSaved = true;
            }

            boolean pressureSaved = false;
            if (event.getPressureDataId() == null && event.getPressureData() != null) {
                persister.save(event.getPressureData());
                event.setPressureDataId(event.getPressureData().getId());
                pressureSaved = true;
            }

            boolean personnelModified = false;
            // Loaded in every case because the severity check below reads it, even when no group
            // is assigned.
            Personnel personnel = persister.find(Personnel.class, event.getGauge().getPersonnelId());
            EventGroup eventGroup = null;
            EventGroupAffiliation eventGroupAffiliation = null;
            // Group assignment happens once per event; a merged event already carries its group id
            // and skips this block.
            if(event.getEventGroupId() == null){
                eventGroup = SearchForEventGroup(persister, event);
                if(eventGroup == null){ //no group found.
                    eventGroup = new EventGroup(event);
                    //increment personnel group count.
                    personnel.setNumberOfEventGroups(personnel.getNumberOfEventGroups() + 1);
                    personnelModified = true;
                }
                else{
                    eventGroup.AddEvent(event);
                }
                // The group must be saved first so it has an id for the event and for the join
                // record.
                persister.save(eventGroup);
                event.setEventGroupId(eventGroup.getId());

                //save join record.
                eventGroupAffiliation = new EventGroupAffiliation(event.getGauge().getPersonnelId(), event.getGaugeId(), eventGroup.getId());
                persister.save(eventGroupAffiliation);
            }

            // Severity only ever rises here; an event with a lower or equal code leaves the person
            // unchanged.
            if(event.getEventCode().getSeverityLevel().getCode() > personnel.getHighestSeverityEvent().getCode()){
                personnel.setHighestSeverityEvent(event.getEventCode().getSeverityLevel());
                personnelModified = true;
            }

            boolean gaugeSaved = false;
            // When the gauge's event sync value equals this event's gauge event id, the gauge's
            // missing-events flag is cleared and the gauge is saved below.
            if(event.getGauge().getEventSync() == event.getGaugeEventId()){
                event.getGauge().setEventsMissingFlag(false);
                gaugeSaved = true;
            }


            persister.save(event);

            if(personnelModified)
            {
                persister.save(personnel);
                // Keeps the in-memory gauge pointing at the updated person so callers see the new
                // count and severity.
                event.getGauge().setPersonnel(personnel);
            }
            if(gaugeSaved)
            {
                persister.save(event.getGauge());
            }

            // Once this is set, endTransaction commits even if a listener below throws.
            database.setTransactionSuccessful();

            //Add to the group affiliation cache.
            if(eventGroupAffiliation != null){
                // Safe to append because the group search above has already filled the cache
                // whenever a join record was created; appending only after the commit is marked
                // keeps rows from failed transactions out of it.
                eventGroupAffiliations.add(eventGroupAffiliation);
            }

            if (accelSaved) {
                notifyListenersOfSave(event.getAccelData());
            }

            if (pressureSaved) {
                notifyListenersOfSave(event.getPressureData());
            }

            notifyListenersOfSave(event);
            if(personnelModified){
                notifyListenersOfSave(personnel);
            }
            // Notified whenever a group was found or created, since in both cases it was saved
            // above.
            if(eventGroup != null){
                notifyListenersOfSave(eventGroup);
            }
            if(gaugeSaved){
                notifyListenersOfSave(event.getGauge());
            }
        } finally {
            database.endTransaction();
            database.close();
        }
    }

    /**
     * Upserts a gauge matched on serial number plus activation time and returns its row id. A new
     * gauge is linked to an existing person with the same ediPi, or that person is inserted first;
     * a known gauge keeps its stored id and person, so the incoming person is neither matched nor
     * saved.
     */
    public synchronized long InsertOrUpdateGauge(Gauge gauge) {
        SQLiteDatabase database = helper.getWritableDatabase();
        database.beginTransaction();
        try {
            Persister persister = new Persister(database);

            boolean personnelCreated = false;
            String matchingSerialNumber =
                    EntityMapper.fieldWhereClause(
                            Gauge.class, "serialNumber", gauge.getSerialNumber());
            String matchingActivationTime =
                    EntityMapper.fieldWhereClause(
                            Gauge.class, "activationTime", gauge.getActivationTime());
            List<Gauge> existingGauges =
                    persister.query(
                            Gauge.class,
                            matchingSerialNumber
                                    + " AND " + matchingActivationTime);
            if (existingGauges.isEmpty()) {
                String matchingEdiPi =
                        EntityMapper.fieldWhereClause(
                                Personnel.class, "ediPi", gauge.getPersonnel().getEdiPi());
                List<Personnel> existingPersonnels =
                        persister.query(Personnel.class, matchingEdiPi);
                if (!existingPersonnels.isEmpty()) {
                    Personnel matchingPersonnel = existingPersonnels.get(0);
                    gauge.setPersonnelId(matchingPersonnel.getId());
                    gauge.setPersonnel(matchingPersonnel);
                } else {
                    // The person is saved before the gauge so its generated id can be stored on
                    // the gauge.
                    persister.save(gauge.getPersonnel());
                    personnelCreated = true;
                    gauge.setPersonnelId(gauge.getPersonnel().getId());
                }
            } else {
                Gauge existingGauge = existingGauges.get(0);
                gauge.setId(existingGauge.getId());
                gauge.setPersonnelId(existingGauge.getPersonnelId());
            }

            persister.save(gauge);

            database.setTransactionSuccessful();

            if (personnelCreated) {
                notifyListenersOfSave(gauge.getPersonnel());
            }

            notifyListenersOfSave(gauge);

            return gauge.getId();
        } finally {
            database.endTransaction();
            database.close();
        }
    }

    public synchronized void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Deletes one mapped object in its own transaction; listeners are not told, and the
     * affiliation cache is left as it is.
     */
    public synchronized void delete(Object object) {
        SQLiteDatabase database = helper.getWritableDatabase();
        database.beginTransaction();
        try {
            Persister persister = new Persister(database);
            persister.delete(object);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            database.close();
        }
    }

    /**
     * Copies the raw database file byte for byte into an mdrs folder on external storage and
     * returns the copy. The media scan afterwards makes the file visible to other apps and to USB
     * file browsing. It reads the file directly and takes no instance lock.
     */
    public File export(String exportedFileName) throws IOException {
        File exportDirectory =
                new File(Environment.getExternalStorageDirectory(), "mdrs");
        exportDirectory.mkdirs();
        File exportFile = new File(exportDirectory, exportedFileName);

        try (FileChannel sourceChannel = new FileInputStream(context.getDatabasePath(MDRSDatabaseOpenHelper.NAME)).getChannel();
             FileChannel destinationChannel = new FileOutputStream(exportFile).getChannel()) {
            sourceChannel.transferTo(0, sourceChannel.size(), destinationChannel);
        }

        MediaScannerConnection.scanFile(
                context,
                new String[]{exportFile.getAbsolutePath()},
                new String[]{"application/x-sqlite3"},
                null);

        return exportFile;
    }

    /**
     * With fetchGauges each person's gauges are loaded by a separate collection query, one per
     * person.
     */
    public synchronized List<Personnel> getAllPersonnel(boolean fetchGauges) {
        try (SQLiteDatabase database = helper.getReadableDatabase()) {
            Persister persister = new Persister(database);
            List<Personnel> personnelList = persister.query(Personnel.class, null);
            if (fetchGauges) {
                for (Personnel personnel : personnelList) {
                    persister.loadCollection(personnel, "gauges");
                }
            }
            return personnelList;
        }
    }

    /**
     * Builds the dashboard model from a trimmed gauge query, which selects only the columns the
     * summary needs, together with the full personnel list. The unit filter narrows the gauges
     * only; personnel are never filtered here.
     */
    public synchronized PersonnelDetails.DashboardPersonnelData getDashboardPersonnelData(String unitNameFilter) {
        try (SQLiteDatabase database = helper.getReadableDatabase()) {
            Persister persister = new Persister(database);

            String gaugeSummaryQuery = "select\nID,\npersonnel_ID,\nlast_sync_time,\nunit_name,\n" +
                    "user_name,\nmemory_used,\nbattery_level,\nevents_missing_flag\nFROM gauge";

            if (unitNameFilter != null && !unitNameFilter.isEmpty())
            {
                unitNameFilter = prepareUnitNameFilter(unitNameFilter);

                String whereClause = String.format(Locale.ENGLISH, " WHERE unit_name LIKE '%1$s'", unitNameFilter);
                gaugeSummaryQuery += whereClause;
            }

            List<GaugeSummary> gaugeSummaries = persister.rawQuery(GaugeSummary.class, gaugeSummaryQuery);
            List<Personnel> personnelList = persister.query(Personnel.class, null);

            return new PersonnelDetails.DashboardPersonnelData(personnelList, gaugeSummaries);
        }
    }

    /**
     * Fails with IllegalArgumentException naming the id when no group exists. With fetchEvents
     * every event also gets its gauge attached through one lookup per event.
     */
    public synchronized EventGroup getEventGroup(Long id,
                                                 boolean fetchPersonnel,
                                                 boolean fetchEvents) {
        try (SQLiteDatabase database = helper.getReadableDatabase()) {
            Persister persister = new Persister(database);
            EventGroup eventGroup = persister.find(EventGroup.class, id);
            Preconditions.checkArgument(
                    eventGroup != null, "event group %s could not be loaded", id);

            if (fetchPersonnel) {
                eventGroup.setPersonnel(
                        persister.find(Personnel.class, eventGroup.getPersonnelId()));
            }

            if (fetchEvents) {
                persister.loadCollection(eventGroup, "events");
                for (Event event : eventGroup.getEvents()) {
                    event.setGauge(persister.find(Gauge.class, event.getGaugeId()));
                }
            }

            return eventGroup;
        }
    }

    /**
     * Paging query: only groups with an ID above lastSortId are returned, so passing 0 gives every
     * group of the person and passing the last seen ID gives the next page.
     */
    public synchronized List<EventGroup> getEventGroups(
            int lastSortId, Long personnelId) {
        try (SQLiteDatabase database = helper.getReadableDatabase()) {
            Persister persister = new Persister(database);
            String query = String.format(Locale.ENGLISH,
                            "SELECT * FROM event_group " +
                                    "WHERE personnel_ID = %1$s " +
                                    "AND ID > %2$s",
                            personnelId, lastSortId);
            return persister.rawQuery(EventGroup.class, query);
        }
    }
    /**
     * Same paging as the overload above, but across all personnel, optionally narrowed by a unit
     * name pattern appended as an extra condition.
     */
    public synchronized List<EventGroup> getEventGroups(
            int lastSortId, String unitNameFilter) {
        try (SQLiteDatabase database = helper.getReadableDatabase()) {
            Persister persister = new Persister(database);

            String query = String.format(Locale.ENGLISH,
                    "SELECT * FROM event_group WHERE ID > %1$s",
                    lastSortId);

            if (unitNameFilter != null && !unitNameFilter.isEmpty())
            {
                unitNameFilter = prepareUnitNameFilter(unitNameFilter);

                String whereClause = String.format(Locale.ENGLISH, " AND unit_name LIKE '%1$s'", unitNameFilter);
                query += whereClause;
            }

            return persister.rawQuery(EventGroup.class, query);
        }
    }

    public synchronized EventNote getEventNote(Long id) {
        try (SQLiteDatabase database = helper.getReadableDatabase()) {
            Persister persister = new Persister(database);
            return persister.find(EventNote.class, id);
        }
    }

    public synchronized List<EventNote> getEventNotes(Long eventGroupId) {
        try (SQLiteDatabase database = helper.getReadableDatabase()) {
            String whereClause =
                    EntityMapper.fieldWhereClause(
                            EventNote.class,
                            "eventGroupId",
                            eventGroupId);
            return new Persister(database).query(EventNote.class, whereClause);
        }
    }

    public synchronized List<Event> getEventsForGauge(
            int lastSortId, Long gaugeId) {
        try (SQLiteDatabase database = helper.getReadableDatabase()) {
            Persister persister = new Persister(database);

            // Only events that belong to an event group and have an ID above lastSortId.
            String query = String.format(Locale.ENGLISH, "SELECT * FROM event  WHERE gauge_ID IS %1$s AND event_group_ID IS NOT NULL AND ID > %2$s", gaugeId, lastSortId);

            // A negative lastSortId returns all events of the gauge, regardless of event group.
            if (lastSortId < 0) {
                query = String.format(Locale.ENGLISH, "SELECT * FROM event  WHERE gauge_ID IS %1$s", gaugeId);
            }

            return persister.rawQuery(Event.class, query);
        }
    }

    /**
     * With fetchPersonnel the owning person is loaded into the gauge in a second lookup.
     */
    public synchronized Gauge getGauge(Long id, boolean fetchPersonnel) {
        try (SQLiteDatabase database = helper.getReadableDatabase()) {
            Persister persister = new Persister(database);
            Gauge gauge = persister.find(Gauge.class, id);
            if (fetchPersonnel) {
                gauge.setPersonnel(persister.find(Personnel.class, gauge.getPersonnelId()));
            }
            return gauge;
        }
    }

    public synchronized GaugeNote getGaugeNote(Long id) {
        try (SQLiteDatabase database = helper.getReadableDatabase()) {
            Persister persister = new Persister(database);
            return persister.find(GaugeNote.class, id);
        }
    }

    public synchronized List<GaugeNote> getGaugeNotes(Long gaugeId) {
        try (SQLiteDatabase database = helper.getReadableDatabase()) {
            String whereClause =
                    EntityMapper.fieldWhereClause(
                            GaugeNote.class,
                            "gaugeId",
                            gaugeId);
            return new Persister(database).query(GaugeNote.class, whereClause);
        }
    }

    public synchronized Personnel getPersonnel(Long id, boolean fetchGauges) {
        try (SQLiteDatabase database = helper.getReadableDatabase()) {
            Persister persister = new Persister(database);
            Personnel personnel = persister.find(Personnel.class, id);
            if (fetchGauges) {
                persister.loadCollection(personnel, "gauges");
            }
            return personnel;
        }
    }

    /**
     * A null or empty filter returns every person; otherwise the filter becomes a LIKE pattern on
     * unit_name.
     */
    public synchronized List<Personnel> getPersonnelDetails(String unitNameFilter) {
        try (SQLiteDatabase database = helper.getReadableDatabase()) {
            Persister persister = new Persister(database);

            String query = String.format(Locale.ENGLISH, "SELECT * FROM personnel");

            if (unitNameFilter != null && !unitNameFilter.isEmpty())
            {
                unitNameFilter = prepareUnitNameFilter(unitNameFilter);

                query = String.format(Locale.ENGLISH, "SELECT * FROM personnel WHERE unit_name LIKE '%1$s'", unitNameFilter);
            }

            return persister.rawQuery(Personnel.class, query);
        }
    }

    public synchronized PressureData getPressureData(Long id) {
        try (SQLiteDatabase database = helper.getReadableDatabase()) {
            Persister persister = new Persister(database);
            return persister.find(PressureData.class, id);
        }
    }

    /**
     * Size of the database file in bytes, read from the file system; File.length returns 0 when
     * the file does not exist yet.
     */
    public long getSize() {
        return context.getDatabasePath(MDRSDatabaseOpenHelper.NAME).length();
    }

    public synchronized void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Generic save in one transaction, followed by a notification for the saved object only.
     */
    public synchronized void save(Object object) {
        SQLiteDatabase database = helper.getWritableDatabase();
        database.beginTransaction();
        try {
            Persister persister = new Persister(database);
            persister.save(object);
            database.setTransactionSuccessful();
            notifyListenersOfSave(object);
        } finally {
            database.endTransaction();
            database.close();
        }
    }

    /**
     * Saves the changed flag directly without notifying listeners, unlike save.
     */
    public synchronized void setEventGroupPriorityFlag(Long id, boolean priorityFlag) {
        SQLiteDatabase database = helper.getWritableDatabase();
        database.beginTransaction();
        try {
            Persister persister = new Persister(database);
            EventGroup eventGroup = persister.find(EventGroup.class, id);
            eventGroup.setPriorityFlag(priorityFlag);
            persister.save(eventGroup);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            database.close();
        }
    }
}
