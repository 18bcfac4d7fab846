/*
 * Maps one row of the gauge_history table onto a mutable bean. It holds every column Gauge maps,
 * under the same names and Java types, plus gauge_ID, declared as referencing Gauge and without
 * nullable = false. The row has its own ID primary key, so its identity is separate from the gauge
 * it points at. Unlike Gauge it keeps only personnelId, with no Personnel object. Its isEOL
 * repeats Gauge's test of bit 0x800 of selfTestWord, so the two classes give the same answer for
 * the same word.
 */
package com.alvovel.sbir.mdrs.data.model;

import com.alvovel.sbir.database.Column;
import com.alvovel.sbir.database.Table;
import com.alvovel.sbir.mdrs.data.type.DeviceMode;
import com.alvovel.sbir.mdrs.data.type.DeviceMountLocations;
import com.alvovel.sbir.mdrs.data.type.DeviceState;
import com.alvovel.sbir.mdrs.data.type.SeverityLevel;
import com.alvovel.sbir.mdrs.data.type.WirelessState;

import java.util.Date;

/**
 * Apart from gauge_ID, the column list matches Gauge's. A field added to or renamed in one class
 * needs the matching change here for the two mappings to stay aligned.
 */
@Table (name = "gauge_history")
public class GaugeHistory {

    // As in Gauge, primitive int and long fields start at 0 and cannot hold null, so a missing
    // value reads as 0. Among the numbers, batteryLife, gaugeId, id and personnelId are boxed and
    // can be null.
    @Column (
        name = "acceleration_threshold"
    )
    private int accelerationThreshold;

    @Column (
        name = "activation_time"
    )
    private Date activationTime;

    @Column (
        name = "battery_level"
    )
    private int batteryLevel;

    @Column (
        name = "battery_life"
    )
    private Integer batteryLife;

    // Enum-typed fields such as this one start as null on a new instance and stay null until their
    // setter is called with a value.
    @Column (
        name = "device_mode"
    )
    private DeviceMode deviceMode;

    @Column (
        name = "device_state"
    )
    private DeviceState deviceState;

    // One of five columns here marked nullable = false, with firmware_version, last_sync_time,
    // personnel_ID and serial_number; no setter in this class checks for null.
    @Column (
        name = "device_UID",
        nullable = false
    )
    private String deviceUID;

    @Column (
        name = "event_sync"
    )
    private long eventSync;

    @Column (
        name = "events_missing_flag"
    )
    private boolean eventsMissingFlag;

    @Column (
        name = "firmware_version",
        nullable = false
    )
    private String firmwareVersion;

    // The only column Gauge lacks. It is a boxed Long that can be null, and unlike personnel_ID
    // its @Column does not set nullable = false.
    @Column (
        name = "gauge_ID",
        referencedClass = Gauge.class
    )
    private Long gaugeId;

    @Column (
        name = "highest_severity_event"
    )
    private SeverityLevel highestSeverityEvent;

    @Column (
        name = "ICD_revision_code"
    )
    private int icdRevisionCode;

    // This row's own primary key, distinct from gaugeId; it stays null until setId is called.
    @Column (
            name = "ID",
            primaryKey = true
    )
    private Long id;

    // Holds the caller's Date object itself, so later changes to that object show through
    // getLastSyncTime.
    @Column (
            name = "last_sync_time",
            nullable = false
    )
    private Date lastSyncTime;

    @Column (
            name = "memory_used"
    )
    private int memoryUsed;

    @Column (
            name = "moderate_threshold"
    )
    private int moderateThreshold;

    @Column (
            name = "mount_location"
    )
    private DeviceMountLocations mountLocation;

    @Column (
            name = "nominal_capacity"
    )
    private int nominalCapacity;

    @Column (
            name = "num_button_presses"
    )
    private long numButtonPresses;

    @Column (
            name = "permLog_revCode"
    )
    private int permLogRevCode;

    // Only the id is kept, with no Personnel object field or getPersonnel here, so a caller
    // needing the Personnel has to look it up from this id.
    @Column (
            name = "personnel_ID",
            referencedClass = Personnel.class,
            nullable = false
    )
    private Long personnelId;

    // Stored as given; isEOL reads bit 0x800 of it on each call.
    @Column (
            name = "self_test_word"
    )
    private int selfTestWord;

    @Column (
            name = "serial_number",
            nullable = false
    )
    private String serialNumber;

    @Column (
            name = "severe_threshold"
    )
    private int severeThreshold;

    @Column (
            name = "summary_threshold"
    )
    private int summaryThreshold;

    @Column (
            name = "time_in_hibernate"
    )
    private long timeInHibernate;

    @Column (
            name = "time_in_monitor"
    )
    private long timeInMonitor;

    @Column (
            name = "time_in_standby"
    )
    private long timeInStandby;

    @Column (
            name = "time_in_usb"
    )
    private long timeInUsb;

    @Column (
            name = "total_number_of_events_recorded"
    )
    private long totalNumberOfEventsRecorded;

    @Column (
            name = "UID_revision_code"
    )
    private int uidRevisionCode;

    @Column (
            name = "unit_name"
    )
    private String unitName;

    // The field name is capitalised and is reached through getUserName and setUserName; the column
    // is user_name.
    @Column (
            name = "user_name"
    )
    private String UserName;

    @Column (
            name = "wireless_state"
    )
    private WirelessState wirelessState;

    // The column names B3var101 and B3var100 share nothing with the field names and match those
    // Gauge uses for the same fields.
    @Column (
            name = "B3var101"
    )
    private int kPaPerADC_LSB;

    @Column (
            name = "B3var100"
    )
    private int vPressureLowCounts;

    public int getAccelerationThreshold() {
        return this.accelerationThreshold;
    }

    public Date getActivationTime() {
        return this.activationTime;
    }

    public int getBatteryLevel() {
        return this.batteryLevel;
    }

    public Integer getBatteryLife() {
        return this.batteryLife;
    }

    public DeviceMode getDeviceMode() {
        return this.deviceMode;
    }

    public DeviceState getDeviceState() {
        return this.deviceState;
    }

    public String getDeviceUID() {
        return this.deviceUID;
    }

    public long getEventSync() {
        return this.eventSync;
    }

    public String getFirmwareVersion() {
        return this.firmwareVersion;
    }

    // Returns null for a row whose gauge_ID was never set.
    public Long getGaugeId() {
        return gaugeId;
    }

    public SeverityLevel getHighestSeverityEvent() {
        return this.highestSeverityEvent;
    }

    public int getIcdRevisionCode() {
        return this.icdRevisionCode;
    }

    public Long getId() {
        return this.id;
    }

    public Date getLastSyncTime() {
        return this.lastSyncTime;
    }

    public int getMemoryUsed() {
        return this.memoryUsed;
    }

    public int getModerateThreshold() {
        return this.moderateThreshold;
    }

    public DeviceMountLocations getMountLocation() {
        return this.mountLocation;
    }

    public int getNominalCapacity() {
        return this.nominalCapacity;
    }

    public long getNumButtonPresses() {
        return this.numButtonPresses;
    }

    public int getPermLogRevCode() {
        return this.permLogRevCode;
    }

    public Long getPersonnelId() {
        return this.personnelId;
    }

    public int getSelfTestWord() {
        return this.selfTestWord;
    }

    public String getSerialNumber() {
        return this.serialNumber;
    }

    public int getSevereThreshold() {
        return this.severeThreshold;
    }

    public int getSummaryThreshold() {
        return this.summaryThreshold;
    }

    public long getTimeInHibernate() {
        return this.timeInHibernate;
    }

    public long getTimeInMonitor() {
        return this.timeInMonitor;
    }

    public long getTimeInStandby() {
        return this.timeInStandby;
    }

    public long getTimeInUsb() {
        return this.timeInUsb;
    }

    public long getTotalNumberOfEventsRecorded() {
        return this.totalNumberOfEventsRecorded;
    }

    public int getUidRevisionCode() {
        return this.uidRevisionCode;
    }

    public String getUnitName() {
        return this.unitName;
    }

    public String getUserName() {
        return this.UserName;
    }

    public WirelessState getWirelessState() {
        return this.wirelessState;
    }

    public int getkPaPerADC_LSB() {
        return kPaPerADC_LSB;
    }

    public int getvPressureLowCounts() {
        return vPressureLowCounts;
    }

    // Same bit test as Gauge.isEOL: true exactly when bit 0x800 of selfTestWord is set. For
    // example, 0x0A00 & 0x800 = 0x800 gives true and 0x0400 & 0x800 = 0 gives false; all other
    // bits are ignored.
    public boolean isEOL() {
        boolean reply = false;
        if( (selfTestWord & 0x800) == 0x800) {
            reply = true;
        }
        return reply;
    }

    // Under JavaBeans naming this getter forms property eventsMissingFlagSet, not
    // eventsMissingFlag, so it does not pair with setEventsMissingFlag.
    public boolean isEventsMissingFlagSet() {
        return this.eventsMissingFlag;
    }

    public void setAccelerationThreshold(final int accelerationThreshold) {
        this.accelerationThreshold = accelerationThreshold;
    }

    public void setActivationTime(final Date activationTime) {
    }

    public void setBatteryLevel(final int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setBatteryLife(final Integer batteryLife) {
        this.batteryLife = batteryLife;
    }

    public void setDeviceMode(final DeviceMode deviceMode) {
        this.deviceMode = deviceMode;
    }

    public void setDeviceState(final DeviceState deviceState) {
        this.deviceState = deviceState;
    }

    public void setDeviceUID(final String deviceUID) {
        this.deviceUID = deviceUID;
    }

    public void setEventSync(final long eventSync) {
        this.eventSync = eventSync;
    }

    public void setEventsMissingFlag(final boolean eventsMissingFlag) {
        this.eventsMissingFlag = eventsMissingFlag;
    }

    public void setFirmwareVersion(final String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    // Accepts null, which leaves the row with no gauge reference.
    public void setGaugeId(Long gaugeId) {
        this.gaugeId = gaugeId;
    }

    public void setHighestSeverityEvent(final SeverityLevel highestSeverityEvent) {
        this.highestSeverityEvent = highestSeverityEvent;
    }

    public void setIcdRevisionCode(final int icdRevisionCode) {
        this.icdRevisionCode = icdRevisionCode;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public void setLastSyncTime(final Date lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public void setMemoryUsed(final int memoryUsed) {
        this.memoryUsed = memoryUsed;
    }

    public void setModerateThreshold(final int moderateThreshold) {
        this.moderateThreshold = moderateThreshold;
    }

    public void setMountLocation(final DeviceMountLocations mountLocation) {
        this.mountLocation = mountLocation;
    }

    public void setNominalCapacity(final int nominalCapacity) {
        this.nominalCapacity = nominalCapacity;
    }

    public void setNumButtonPresses(final long numButtonPresses) {
        this.numButtonPresses = numButtonPresses;
    }

    public void setPermLogRevCode(final int permLogRevCode) {
        this.permLogRevCode = permLogRevCode;
    }

    // personnel_ID is declared nullable = false, so a non-null id is expected here before the row
    // is stored.
    public void setPersonnelId(final Long personnelId) {
        this.personnelId = personnelId;
    }

    public void setSelfTestWord(final int selfTestWord) {
        this.selfTestWord = selfTestWord;
    }

    public void setSerialNumber(final String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setSevereThreshold(final int severeThreshold) {
        this.severeThreshold = severeThreshold;
    }

    public void setSummaryThreshold(final int summaryThreshold) {
        this.summaryThreshold = summaryThreshold;
    }

    public void setTimeInHibernate(final long timeInHibernate) {
        this.timeInHibernate = timeInHibernate;
    }

    public void setTimeInMonitor(final long timeInMonitor) {
        this.timeInMonitor = timeInMonitor;
    }

    public void setTimeInStandby(final long timeInStandby) {
        this.timeInStandby = timeInStandby;
    }

    public void setTimeInUsb(final long timeInUsb) {
        this.timeInUsb = timeInUsb;
    }

    public void setTotalNumberOfEventsRecorded(final long totalNumberOfEventsRecorded) {
        this.totalNumberOfEventsRecorded = totalNumberOfEventsRecorded;
    }

    public void setUidRevisionCode(final int uidRevisionCode) {
        this.uidRevisionCode = uidRevisionCode;
    }

    public void setUnitName(final String unitName) {
        this.unitName = unitName;
    }

    public void setUserName(final String userName) {
        this.UserName = userName;
    }

    public void setWirelessState(final WirelessState wirelessState) {
        this.wirelessState = wirelessState;
    }

    public void setkPaPerADC_LSB(final int kPaPerADC_LSB) {
        this.kPaPerADC_LSB = kPaPerADC_LSB;
    }

    public void setvPressureLowCounts(final int vPressureLowCounts) {
        this.vPressureLowCounts = vPressureLowCounts;
    }
}
