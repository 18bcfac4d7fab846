/*
 * Maps one row of the gauge table onto a mutable JavaBean. Each persisted field carries an @Column
 * annotation naming its column: ID is the primary key, personnel_ID is declared as referencing
 * Personnel, and device_UID, firmware_version, last_sync_time, personnel_ID and serial_number are
 * marked nullable = false. Getters and setters read and write the fields directly with no
 * validation or conversion, so a later get returns whatever was set. The one derived value is
 * isEOL, computed on each call from bit 0x800 of selfTestWord. The personnel field has no @Column,
 * so it sits outside the column mapping and is kept separately from personnelId.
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

@Table (name = "gauge")
public class Gauge {
    // Primitive int and long fields such as this one start at 0 on a new instance, so an unset
    // threshold or counter reads the same as a stored zero. Among the numbers, only batteryLife,
    // id and personnelId use wrapper types that can be null.
    @Column (
            name = "acceleration_threshold"
    )
    private int accelerationThreshold;

    // The caller's mutable java.util.Date is stored and returned as the same reference, with no
    // copy made. Changing that Date after setActivationTime or getActivationTime therefore alters
    // this field too, and lastSyncTime behaves the same way.
    @Column (
            name = "activation_time"
    )
    private Date activationTime;

    @Column (
            name = "battery_level"
    )
    private int batteryLevel;

    // Boxed Integer, unlike batteryLevel, so it can hold null and getBatteryLife may return null.
    // Unboxing that result into an int throws NullPointerException.
    @Column (
            name = "battery_life"
    )
    private Integer batteryLife;

    @Column (
            name = "device_mode"
    )
    private DeviceMode deviceMode;

    @Column (
            name = "device_state"
    )
    private DeviceState deviceState;

    // Declared nullable = false, but setDeviceUID does not check for null, so a caller is expected
    // to supply a value before the row is written.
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

    @Column (
            name = "highest_severity_event"
    )
    private SeverityLevel highestSeverityEvent;

    @Column (
            name = "ICD_revision_code"
    )
    private int icdRevisionCode;

    // Boxed Long primary key that stays null on a new instance until setId is called, so a null id
    // marks an object that has no ID yet.
    @Column (
            name = "ID",
            primaryKey = true
    )
    private Long id;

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

    // Plain object reference with no @Column, so it is not a mapped column. It sits beside
    // personnelId, and setting either one leaves the other unchanged, so callers using both must
    // keep them pointing at the same Personnel.
    private Personnel personnel;

    // This is the mapped link to a Personnel row, declared with referencedClass and nullable =
    // false; the personnel field above carries the object itself.
    @Column (
            name = "personnel_ID",
            referencedClass = Personnel.class,
            nullable = false
    )
    private Long personnelId;

    // Raw bit word from which isEOL tests bit 0x800; its other bits are stored but not interpreted
    // in this class.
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

    // The field name starts with a capital letter, unlike the rest. It is reached only through
    // getUserName and setUserName and maps to the user_name column.
    @Column (
            name = "user_name"
    )
    private String UserName;

    @Column (
            name = "wireless_state"
    )
    private WirelessState wirelessState;

    // These two fields map to columns B3var101 and B3var100, whose names share nothing with the
    // field names. Edit the name strings, not the field names, when the columns change.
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

    // Returns whatever setPersonnel last stored, which may be null even when personnelId is set,
    // since nothing here loads the Personnel from the id.
    public Personnel getPersonnel() {
        return this.personnel;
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

    // Tests mask 0x800 (bit 11) of selfTestWord afresh on each call, so the result follows the
    // latest setSelfTestWord. For example, 0x0805 & 0x800 gives 0x800 and returns true, while
    // 0x07FF & 0x800 gives 0 and returns false; no other bit affects the result.
    public boolean isEOL() {
        boolean reply = false;
        if ((selfTestWord & 0x800) == 0x800) {
            reply = true;
        }
        return reply;
    }

    // Under JavaBeans naming this getter forms property eventsMissingFlagSet while
    // setEventsMissingFlag forms eventsMissingFlag, so introspection does not treat the two as one
    // property.
    public boolean isEventsMissingFlagSet() {
        return this.eventsMissingFlag;
    }

    public void setAccelerationThreshold(final int accelerationThreshold) {
        this.accelerationThreshold = accelerationThreshold;
    }

    public void setActivationTime(final Date activationTime) {
        this.activationTime = activationTime;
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

    // Only replaces the object reference and leaves personnelId unchanged, so call setPersonnelId
    // too when the mapped foreign key must follow.
    public void setPersonnel(final Personnel personnel) {
        this.personnel = personnel;
    }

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

    public void setkPaPerADC_LSB(int kPaPerADC_LSB) {
        this.kPaPerADC_LSB = kPaPerADC_LSB;
    }

    public void setvPressureLowCounts(int vPressureLowCounts) {
        this.vPressureLowCounts = vPressureLowCounts;
    }
}
