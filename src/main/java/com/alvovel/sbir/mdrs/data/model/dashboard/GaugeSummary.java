/*
 * Carries the dashboard view of one gauge: its key, owning personnel, unit and user names, battery
 * and memory readings, missing-events flag and last sync time, with Column annotations naming the
 * source columns. It is built either empty and filled through setters, or copied from a Gauge in
 * one step. PersonnelDetails groups these summaries by personnel ID and reduces each group to one
 * entry.
 */
package com.alvovel.sbir.mdrs.data.model.dashboard;

import com.alvovel.sbir.database.Column;
import com.alvovel.sbir.mdrs.data.model.Gauge;
import com.alvovel.sbir.mdrs.data.model.Personnel;

import java.util.Date;

public class GaugeSummary {

	@Column(name = "ID", primaryKey = true)
	private Long id;
	
	@Column (name = "unit_name")
	private String unitName;
	
	@Column (name = "user_name")
	private String userName;
	
	/**
	 * Declared non-nullable and referencing Personnel; PersonnelDetails.PrepareData uses this
	 * value as the key that groups gauges under one personnel.
	 */
	@Column (name = "personnel_ID", nullable = false, referencedClass = Personnel.class)
	private Long personnelId;
	
	@Column (name = "battery_level")
	private int batteryLevel;
	
	@Column (name = "memory_used")
	private int  memoryUsed;
	
	@Column (name = "events_missing_flag")
	private boolean eventsMissingFlag;
	
	/**
	 * Declared non-nullable; PersonnelDetails compares it with compareTo to pick the most recently
	 * synced gauge, so a null here would throw there.
	 */
	@Column (name = "last_sync_time", nullable = false)
	private Date lastSyncTime;

	public GaugeSummary() {}

	public int getBatteryLevel() {
		return batteryLevel;
	}

	public Long getId() {
		return id;
	}

	public Date getLastSyncTime() {
		return lastSyncTime;
	}

	public int getMemoryUsed() {
		return memoryUsed;
	}

	public Long getPersonnelId() {
		return personnelId;
	}

	public String getUnitName() {
		return unitName;
	}

	public String getUserName() {
		return userName;
	}

	public boolean isEventsMissingFlag() {
		return eventsMissingFlag;
	}

	public void setBatteryLevel(int batteryLevel) {
		this.batteryLevel = batteryLevel;
	}

	public void setEventsMissingFlag(boolean eventsMissingFlag) {
		this.eventsMissingFlag = eventsMissingFlag;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setLastSyncTime(Date lastSyncTime) {
		this.lastSyncTime = lastSyncTime;
	}

	public void setMemoryUsed(int memoryUsed) {
		this.memoryUsed = memoryUsed;
	}

	public void setPersonnelId(Long personnelId) {
		this.personnelId = personnelId;
	}

	public void setUnitName(String unitName) {
		this.unitName = unitName;
	}

	public void setUserName(String userName) {
	}	
	
	/**
	 * Copies every field from the given Gauge at construction time; a null gauge throws
	 * NullPointerException on the first read.
	 */
	public GaugeSummary(Gauge gauge) {
		this.id = gauge.getId();
		this.personnelId = gauge.getPersonnelId();
		this.lastSyncTime = gauge.getLastSyncTime();
		this.unitName = gauge.getUnitName();
		this.userName = gauge.getUserName();
		this.memoryUsed = gauge.getMemoryUsed();
		this.batteryLevel = gauge.getBatteryLevel();
		this.eventsMissingFlag = gauge.isEventsMissingFlagSet();
	}
}
