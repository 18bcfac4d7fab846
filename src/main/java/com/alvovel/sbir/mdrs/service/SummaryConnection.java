/*
 * Runs one gauge session over a packet link. execute sends the opcode-8 request, checks the
 * protocol revision, reads the device info reply and stores it as a Gauge built by buildGauge. It
 * then syncs the clock and calls syncEvents. syncEvents works out which event ids to request,
 * builds each Event with buildEvent (plus populateAccelData when details are fetched) and adds it
 * to the shared EventGrouper queue under its lock. icdRevision must be set in execute before
 * syncEvents reads it. A null reply or a reply with an unexpected opcode ends the session early.
 */
package com.alvovel.sbir.mdrs.service;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.alvovel.sbir.protocol.Command;
import com.alvovel.sbir.protocol.DataMessage;
import com.alvovel.sbir.protocol.Int16Array;
import com.alvovel.sbir.protocol.UInt32Array;
import com.alvovel.sbir.filters.Filters;
import com.alvovel.sbir.mdrs.Commercial.R;
import com.alvovel.sbir.mdrs.data.MDRSDatabase;
import com.alvovel.sbir.mdrs.data.model.AccelData;
import com.alvovel.sbir.mdrs.data.model.Event;
import com.alvovel.sbir.mdrs.data.model.Gauge;
import com.alvovel.sbir.mdrs.data.model.Personnel;
import com.alvovel.sbir.mdrs.data.model.PressureData;
import com.alvovel.sbir.mdrs.data.type.DeviceMode;
import com.alvovel.sbir.mdrs.data.type.DeviceMountLocations;
import com.alvovel.sbir.mdrs.data.type.DeviceState;
import com.alvovel.sbir.mdrs.data.type.EventCode;
import com.alvovel.sbir.mdrs.data.type.SeverityLevel;
import com.alvovel.sbir.mdrs.data.type.WirelessState;

import java.util.Date;
import java.util.List;
import java.util.ListIterator;

final class SummaryConnection extends PacketSession {
    /**
     * Set by execute from the first word of the opcode-8 reply. syncEvents sends event ids as
     * 32-bit values when it is 3 or more, and as a single byte below that.
     */
    private int icdRevision;
    private MDRSDatabase database;

    SummaryConnection(ScanManager manager, BluetoothDevice device) {
        super(manager, device);
        database = manager.app.database;
    }

    /**
     * Maps a summary reply, and optionally a details reply, onto a new unsaved Event. If details
     * is null, every field taken from details is null and no acceleration or pressure data is
     * attached. Each data block is parsed in its own try, so a failure in one block is logged,
     * leaves that part unset, and the event is still returned.
     */
    private static Event buildEvent(DataMessage summary, DataMessage details) {
        Event evt = new Event();
        evt.setId(null);
        evt.setEventGroupId(null);
        evt.setGaugeEventId(summary.getUnsignedLong(0));
        evt.setTime(new Date(summary.getUnsignedLong(1) * 1000)); // Convert the time to milliseconds
        evt.setEventCode(new EventCode(summary.getUint16(2, 0)));
        evt.setPeakOverpressure(summary.getUint16(3, 0));
        evt.setPeakAcceleration(summary.getUint16(4, 0));
        evt.setTotalPositiveImpulse(summary.getUnsignedLong(5));
        // Only a byte value of exactly 1 counts as true.
        evt.setRawDataExistsFlag(summary.getUint8(8) == 1);
        evt.setPressureBaseline(summary.getUint16(9, 0));
        evt.setFalseEventIgnoreCount(summary.getUint8(10));
        evt.setAccelerationDataId(null);
        evt.setPressureDataId(null);
        evt.setTemperature(details == null ? null : details.getInt32());
        evt.setVdd(details == null ? null : details.getUint16(15, 0));
        evt.setvBiasRaw(details == null ? null : details.getUint16(16, 0));
        evt.setvExciteRaw(details == null ? null : details.getUint16(17, 0));
        evt.setbPressureError(details == null ? null : details.getUint8(18));
        evt.setbAccelError(details == null ? null : details.getUint8(19));
        evt.setNie(false);
        evt.setNieChangeDate(null);

        if (details != null) {
            //Acceleration Data
            try {
                AccelData accelData = new AccelData();
                accelData.setId(null);

                accelData.setFastSampleRate(details.getUint16(7, 0));
                accelData.setSlowSampleRate(details.getUint16(8, 0));
                accelData.setFastPreEventSamples(details.getUint16(9, 0));
                accelData.setFastNumSamples(details.getUint16(10, 0));
                accelData.setSlowNumSamples(details.getUint16(11, 0));

                // Arrays 140 and 141 are joined into one sample series, with the second array
                // after the first.
                populateAccelData(accelData, details.getInt16Array(140), details.getInt16Array(141));

                evt.setAccelData(accelData);
            } catch (Throwable t) {
                Log.e("SummaryConnection", "Caught throwable parsing acceleration data.", t);
            }

            //Pressure Data
            try {
                PressureData pressData = new PressureData();
                pressData.setId(null);

                pressData.setEventRefLevel(details.getUint16(1, 0));
                pressData.setSampleRate(details.getUint16(2, 0));
                pressData.setPreEventSamples(details.getUint16(3, 0));
                pressData.setNumSamples(details.getUint16(4, 0));

                // Filters.decompress fills this fixed 2016-element buffer from the compressed byte
                // array at index 135.
                short[] rawData = new short[2016];
                byte[] compressedData = details.getUint8Array(135).toBytes();
                Filters.decompress(compressedData, rawData);
                pressData.setDataRaw(rawData);

                evt.setPressureData(pressData);
            } catch (Throwable t) {
                Log.e("SummaryConnection", "Caught throwable parsing pressure data.", t);
            }
        }

        return evt;
    }

    /**
     * Builds an unsaved Gauge and its Personnel from an info reply, without sending commands or
     * touching the database. The serial, mount location, battery level and battery life are
     * derived here from raw fields.
     */
    public static Gauge buildGauge(DataMessage info) {
        Gauge gauge = new Gauge();
        gauge.setId(null);
        gauge.setPersonnelId(null);

        gauge.setDeviceUID(info.getString(1, null));

        gauge.setUidRevisionCode(info.getUint8(41));
        byte[] serialBytes = info.getUint8Array(21).toBytes();
        String serial = "";
        for (byte b : serialBytes) {
            // Each byte becomes two uppercase hex digits, so bytes 0x0A and 0x1B give "0A1B". An
            // empty array gives an empty serial.
            serial += String.format("%02X", b);
        }
        gauge.setSerialNumber(serial);

        String uid = gauge.getDeviceUID();
        int uidRevision = gauge.getUidRevisionCode();
        if(uid==null) uid=""; // Just to make sure ...
        String last_uid_str = "";
        // The position of the mount character depends on the UID revision: index 24 for revision 1
        // and index 21 for revision 2. Any other revision, or a UID that is too short, passes an
        // empty string to fromLetter.
        if (uidRevision == 1 && uid.length()>=25)
        {
            last_uid_str = uid.substring(24, 25);
        }
        else if (uidRevision == 2 && uid.length()>=22)
        {
            last_uid_str = uid.substring(21, 22);
        }
        gauge.setMountLocation(DeviceMountLocations.fromLetter(last_uid_str));

        gauge.setFirmwareVersion(info.getString(0x38, ""));
        gauge.setIcdRevisionCode(info.getUint16(0, 0));

        UInt32Array runtimes = info.getUint32Array();
        gauge.setTimeInHibernate(runtimes.get(4));
        gauge.setTimeInMonitor(runtimes.get(3));
        gauge.setTimeInStandby(runtimes.get(2));
        gauge.setTimeInUsb(runtimes.get(5));

        gauge.setvPressureLowCounts(info.getUint16(48, 0));
        gauge.setkPaPerADC_LSB(info.getUint16(49, 0x0158));
        gauge.setNominalCapacity(info.getUint16(51, 0));
        gauge.setPermLogRevCode(info.getUint16(0x003C, 0xB300));

        long timeData = info.getUnsignedLong(8);
        // Zero means no activation time. Any other value is treated as seconds and multiplied by
        // 1000 to build the Date.
        if (timeData == 0) {
            gauge.setActivationTime(null);
        } else {
            gauge.setActivationTime(new Date(timeData * 1000));
        }

        gauge.setDeviceMode(DeviceMode.fromCode(info.getUint8(50)));

        gauge.setLastSyncTime(new Date());

        gauge.setUnitName(info.getString(4, null));
        gauge.setUserName(info.getString(3, null));
        gauge.setWirelessState(WirelessState.fromCode(info.getUint8(0x3A)));

        gauge.setSummaryThreshold(info.getUint16(13, 0));
        gauge.setModerateThreshold(info.getUint16(14, 0));
        gauge.setSevereThreshold(info.getUint16(15, 0));
        gauge.setAccelerationThreshold(info.getUint8(16));

        gauge.setMemoryUsed(info.getUint8(61));

        gauge.setDeviceState(DeviceState.fromCode(info.getUint8(0x0039)));

        // Check ICD Rev here.
        gauge.setTotalNumberOfEventsRecorded(gauge.getIcdRevisionCode() >= 3 ? info.getUnsignedLong(10) : info.getUint8(10));

        // syncEvents treats this value as the newest event id, and treats ids from eventSync minus
        // the recorded total, plus one, up to it as still held.
        gauge.setEventSync(info.getUnsignedLong(0x003E));

        int battBurentmAh = info.getUint16(0x0034, 0);
        int battMaMinute = info.getUint16(0x0035, 0);
        int battNomCapmAh = gauge.getNominalCapacity();

        int batteryLevel = 0;
        // The level is 100 minus burnt capacity as a percentage of nominal, clamped to 0..100.
        // Nominal 2000 and burnt 500 give 75; burnt 2500 gives -25, which is clamped to 0. With
        // nothing burnt, the level is 100 if nominal is positive and 0 otherwise.
        if (battNomCapmAh != 0 && battBurentmAh != 0) {
            batteryLevel = (int) (100.0f - (((float) battBurentmAh / (float) battNomCapmAh) * 100.0f));

            // Bound the values to 0 to 100.
            if (batteryLevel < 0) batteryLevel = 0;
            else if (batteryLevel > 100) batteryLevel = 100;
        }
        else {
            if (battNomCapmAh > 0) batteryLevel = 100;
        }
        gauge.setBatteryLevel(batteryLevel);

        gauge.setSelfTestWord(info.getUint16(17, 0));

        //Days of Use
        Integer batteryLife = null;
        // Stays null when isEOL() is true or when any input is zero, which also keeps the division
        // safe. Example: nominal 2000, burnt 500 and battMaMinute 3000 give 1500*1000/3000 = 500;
        // divided by 24 that is about 20.8, which rounds to 21.
        if (!gauge.isEOL() && battBurentmAh != 0 && battNomCapmAh != 0 && battMaMinute != 0) {
            float daysToDrainBattery = (((float) (battNomCapmAh - battBurentmAh) * 1000.0f) / (float) battMaMinute) / 24.0f;

            // When burnt exceeds nominal the result is negative, so it is floored at zero.
            if (daysToDrainBattery < 0.0f) {
                daysToDrainBattery = 0.0f;
            }

            batteryLife = Math.round(daysToDrainBattery);
        }
        gauge.setBatteryLife(batteryLife);

        gauge.setHighestSeverityEvent(SeverityLevel.fromCode(info.getUint8(11)));

        gauge.setNumButtonPresses(runtimes.get(6));

        //Stick a default level flag.
        gauge.setEventsMissingFlag(false);

        // Holds only the string at index 5 plus fixed defaults, and is attached to the gauge
        // unsaved.
        Personnel person = new Personnel();
        person.setId(null);
        person.setEdiPi(info.getString(5, null));
        person.setRightShoulder(false);
        person.setNumberOfEventGroups(0);
        person.setHighestSeverityEvent(SeverityLevel.NO_EVENT_RECORDED);
        gauge.setPersonnel(person);

        return gauge;
    }

    /**
     * Splits two flat x,y,z arrays into per-axis arrays plus a magnitude array. The size counts
     * whole triples only: 9 and 7 values give 3 + 2 = 5 samples, and the last value of the second
     * array is dropped. The magnitude is sqrt(x²+y²+z²), so (3,4,0) gives 5.
     */
    private static void populateAccelData(AccelData data, Int16Array firstArray, Int16Array secondArray) {
        int size = (firstArray.size() / 3) + (secondArray.size() / 3);

        short[] x = new short[size];
        short[] y = new short[size];
        short[] z = new short[size];
        float[] m = new float[size];

        int i = 0;
        // The size - 2 bound keeps j + 2 in range. An empty array runs no iterations.
        for (int j = 0; j < firstArray.size() - 2; j += 3, i++) {
            x[i] = (short)firstArray.get(j);
            y[i] = (short)firstArray.get(j + 1);
            z[i] = (short)firstArray.get(j + 2);
            m[i] = (float)Math.sqrt(Math.pow(x[i], 2) + Math.pow(y[i], 2) + Math.pow(z[i], 2));
        }

        // i carries on from the first loop, so samples from the second array follow those from the
        // first.
        for (int j = 0; j < secondArray.size() - 2; j += 3, i++) {
            x[i] = (short)secondArray.get(j);
            y[i] = (short)secondArray.get(j + 1);
            z[i] = (short)secondArray.get(j + 2);
            m[i] = (float)Math.sqrt(Math.pow(x[i], 2) + Math.pow(y[i], 2) + Math.pow(z[i], 2));
        }

        data.setXAccel(x);
        data.setYAccel(y);
        data.setZAccel(z);
        data.setMAccel(m);
    }

    /**
     * Requests the events that the database lacks and queues each one for the EventGrouper. It
     * returns false at the first missing reply or wrong opcode, and events already queued stay
     * queued. With fetchEmptyOnly it also fetches details for events whose summary flags raw data.
     */
    private boolean syncEvents(Gauge gauge, boolean fetchEmptyOnly) {
        // Example: eventSync 50 with 10 recorded gives an oldest id of 41. A stored last id of 45
        // moves the start to 46; a stored last id of 30 leaves it at 41.
        long smallestEventId = (gauge.getEventSync() - gauge.getTotalNumberOfEventsRecorded()) + 1;
        // Oldest event id still held by the gauge.
        long oldestEventId = smallestEventId;

        Long lastEventId = database.GetLastEventForGauge(gauge.getId());

        if (lastEventId != null) {
            if (smallestEventId <= (lastEventId + 1)) {
                smallestEventId = lastEventId + 1;
            }
        }

        List<Long> emptyEvents = null;

        // The first empty id in list order that the gauge still holds becomes the start, even if
        // it is below lastEventId + 1. With last id 45 and empty ids [38, 43], the start is 43.
        if (fetchEmptyOnly) {
            emptyEvents = database.GetEventsMissingFullData(gauge.getId());
            int numEmpyEvents = emptyEvents.size();
            for(int i=0;i<numEmpyEvents;i++) {
                Long firstEmptyEvent = emptyEvents.get(i);
                if (firstEmptyEvent >= oldestEventId) {
                    smallestEventId = firstEmptyEvent;
                    break;
                }
            }
        }

        // The flag is true whenever at least one id remains to request, and the gauge is saved
        // before any event is fetched.
        if (smallestEventId <= gauge.getEventSync())
            gauge.setEventsMissingFlag(true);
        else
            gauge.setEventsMissingFlag(false);
        database.save(gauge);     // Save the gauge with its events-missing flag.

        // With no stored events, every id from the oldest onward counts as new in the filter
        // below.
        if (lastEventId == null) {
            lastEventId = oldestEventId - 1;
        }

        // Continuing the example with last id 45, empty ids [38, 43] and eventSync 50, ids 43 and
        // 46 to 50 are requested and 44 and 45 are skipped.
        for (long eventId = smallestEventId; eventId <= gauge.getEventSync(); eventId++) {

            // With fetchEmptyOnly, events already complete in the database are skipped.
            if (!fetchEmptyOnly || (eventId > lastEventId) || (eventId >= gauge.getEventSync()) || (emptyEvents.contains(eventId))) {

                Command eventCmd = new Command(2);
                if(icdRevision>=3) {
                    eventCmd.setUint32(eventId);
                } else {
                    eventCmd.setUint8(0, (int)eventId);
                }
                DataMessage summaryResponse = sendRequest(eventCmd);

                if (summaryResponse == null) {
                    return false;
                } else {
                    if (summaryResponse.opcode != 2) {
                        return false;
                    }

                    Event evt;

                    // Details are requested only in fetchEmptyOnly mode, and only when summary
                    // byte 8, which buildEvent stores as the raw-data flag, equals 1.
                    if (fetchEmptyOnly && summaryResponse.getUint8(8) == 1) {
                        Command detailCmd = new Command(3);
                        if(icdRevision>=3) {
                            detailCmd.setUint32(eventId);
                        } else {
                            detailCmd.setUint8(0, (int)eventId);
                        }
                        DataMessage detailsResponse = sendRequest(detailCmd);

                        if (detailsResponse == null || detailsResponse.opcode != 3) {
                            return false;
                        } else {
                            evt = buildEvent(summaryResponse, detailsResponse);

                        }
                    } else {
                        evt = buildEvent(summaryResponse, null);
                    }

                    evt.setGaugeId(gauge.getId());
                    evt.setGauge(gauge);

                    // Queue the event for grouping and saving.
                    EventGrouper grouper = EventGrouper.getInstance(database);
                    // The queue is shared with execute's purge, so it is changed only while
                    // holding grouper.lock. notEmpty is then signalled so that anything waiting on
                    // it can take the event.
                    grouper.lock.lock();
                    try {
                        grouper.queue.addLast(evt);
                        grouper.notEmpty.signal();
                    } finally {
                        grouper.lock.unlock();
                    }
                }
            }
        }

        return true;
    }

    @Override
    protected final void execute() {
        DataMessage summary = sendRequest(new Command(8));

        if (summary == null) {
            return;
        }
        else if (summary.opcode != 8) {
            return;
        }

        icdRevision = summary.getUint16(0, 0);
        // Revisions above 3 are not handled. The user is told, the device is still ignored, and
        // no further commands are sent.
        if (icdRevision > 3) {
            manager.app.handler.obtainMessage(0, manager.app.getResources().getString(R.string.error_unsupported_icd)).sendToTarget();
            manager.ignoreDevice(device);
            return;
        }

        Command timeCmd = new Command(0x18);
        timeCmd.setUint8(0, 1);
        // The 0x18 command is sent here with byte 1 and again at the end of a complete session
        // with byte 2. Neither reply is checked.
        sendRequest(timeCmd);

        Command infoCmd = new Command(1);
        infoCmd.setUint8(48, 1);
        DataMessage infoResponse = sendRequest(infoCmd);
        if (infoResponse == null) {
            return;
        }
        else if (infoResponse.opcode != 1) {
            return;
        }

        String deviceUid = infoResponse.getString(1, null);
        String ediPi = infoResponse.getString(5, null);
        boolean rightShoulder = infoResponse.getUint8(6) == 1;
        // A gauge without a UID or the string at index 5, or whose byte 6 is not 1, is not saved
        // or marked ignored, and no further commands are sent to it.
        if ((deviceUid == null) || (ediPi == null))
        {
            return;
        }
        else if (!rightShoulder)
        {
            return;
        }

        Gauge gauge = buildGauge(infoResponse);
        // The returned id is used to remove this gauge's events still waiting in the grouper queue
        // before syncEvents queues new ones.
        long gaugeId = database.InsertOrUpdateGauge(gauge);

        EventGrouper grouper = EventGrouper.getInstance(database);
        grouper.lock.lock();

        try {
            ListIterator<Event> i = grouper.queue.listIterator();
            while (i.hasNext()) {
                Event next = i.next();
                if (next.getGaugeId() == gaugeId) {
                    i.remove();
                }
            }
        } finally {
            grouper.lock.unlock();
        }

        Command timeSync = new Command(10);
        // Sends the current time as whole seconds since the epoch; the reply is not checked.
        timeSync.setUint32(System.currentTimeMillis() / 1000);
        sendRequest(timeSync);

        // On failure the LED clear, ignoring the device and the closing 0x18 command are all skipped.
        if (!syncEvents(gauge, manager.app.isTransferRawDataEnabled())) {
            return;
        }

        // Command 15 is sent only when the clear_led_on_connect_key preference is true; the
        // preference defaults to false.
        if (manager.app.getBooleanPreference(R.string.clear_led_on_connect_key, false)) {
            sendRequest(new Command(15));
        }

        // The device is marked ignored only after a successful sync, and before the final 0x18
        // command is sent.
        manager.ignoreDevice(device);

        Command finCmd = new Command(0x18);
        finCmd.setUint8(0, 2);
        sendRequest(finCmd);
    }
}
