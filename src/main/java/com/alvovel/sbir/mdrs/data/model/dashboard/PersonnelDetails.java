/*
 * Builds one dashboard entry per personnel from a flat list of gauge summaries and a list of
 * personnel records. PrepareData groups the gauges by personnel ID, copies ID and severity from
 * the matching Personnel, then reduces the group: names and sync time from the newest gauge, the
 * highest memory use, the lowest battery level, and the missing-events flag if any gauge sets it.
 * setGauges has to run before UpdateDetailsFromGauges, which iterates the stored list.
 */
package com.alvovel.sbir.mdrs.data.model.dashboard;

import com.alvovel.sbir.mdrs.data.model.Personnel;
import com.alvovel.sbir.mdrs.data.type.SeverityLevel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PersonnelDetails {

	private long personnelId; 
	private String unitName;
	private String userName;
	private SeverityLevel severityLevel;
	private int memoryUsed;
	private int batteryLevel;
	private boolean eventsMissingFlag;
	private Date lastSyncTime;
	
	/**
	 * The summaries sharing this entry's personnel ID; the setter stores the list as given, not a
	 * copy.
	 */
	private List<GaugeSummary> gauges;
	
	public PersonnelDetails() {
	}

	public int getBatteryLevel() {
		return batteryLevel;
	}

	public List<GaugeSummary> getGauges() {
		return gauges;
	}

	public Date getLastSyncTime() {
		return lastSyncTime;
	}

	public int getMemoryUsed() {
		return memoryUsed;
	}

	public long getPersonnelId() {
		return personnelId;
	}

	public SeverityLevel getSeverityLevel() {
		return severityLevel;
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

	public void setGauges(List<GaugeSummary> gauges) {
		this.gauges = gauges;
	}

	public void setLastSyncTime(Date lastSyncTime) {
		this.lastSyncTime = lastSyncTime;
	}

	public void setMemoryUsed(int memoryUsed) {
		this.memoryUsed = memoryUsed;
	}

	public void setPersonnelId(long personnelId) {
		this.personnelId = personnelId;
	}

	public void setSeverityLevel(SeverityLevel severityLevel) {
		this.severityLevel = severityLevel;
	}

	public void setUnitName(String unitName) {
		this.unitName = unitName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	/**
	 * Copies the ID and severity from the Personnel; names and readings come from the gauges
	 * instead.
	 */
	private void Update(final Personnel personnel) {
		this.personnelId = personnel.getId();
		this.severityLevel = personnel.getHighestSeverityEvent();
	}
	
	/**
	 * Seeds the aggregates so real readings replace them: time 0, memory 0, battery 100. Example:
	 * batteries 80 and 45 with memory 10 and 30 give battery 45 and memory 30.
	 */
	private void UpdateDetailsFromGauges() {
		this.lastSyncTime = new Date(0);	
		this.memoryUsed = 0;
		this.batteryLevel = 100;
		this.eventsMissingFlag = false;
		
		for (final GaugeSummary gauge : getGauges()) {
			// Only a strictly later time wins, so when two gauges share the newest time the names
			// come from the first of them in list order.
			if (gauge.getLastSyncTime().compareTo(this.lastSyncTime) > 0) {
				this.userName = gauge.getUserName();
				this.unitName = gauge.getUnitName();
				this.lastSyncTime = gauge.getLastSyncTime();
			}
			if (gauge.getMemoryUsed() > this.memoryUsed) {
				this.memoryUsed = gauge.getMemoryUsed();
			}
			if (gauge.getBatteryLevel() < this.batteryLevel) {
				this.batteryLevel = gauge.getBatteryLevel();
			}
			if (gauge.isEventsMissingFlag()) {
				this.setEventsMissingFlag(true);
			}
		}
	}
	
	// Groups the gauges by personnel and builds one details entry per personnel.
	public static List<PersonnelDetails> PrepareData(final DashboardPersonnelData data) {
		
		// Keys are personnel IDs; HashMap iteration order, not input order, decides the order of
		// the returned list.
		final Map<Long, List<GaugeSummary>> gauges = new HashMap<Long, List<GaugeSummary>>();
		
		for (final GaugeSummary gauge : data.gauges) {
			if (!gauges.containsKey(gauge.getPersonnelId())) {
				gauges.put(gauge.getPersonnelId(), new ArrayList<GaugeSummary>());
			}
			gauges.get(gauge.getPersonnelId()).add(gauge);
		}	
		
		// If two Personnel share an ID, the later one in the list replaces the earlier.
		final Map<Long, Personnel> personnelMap = new HashMap<Long, Personnel>();

		for (final Personnel p : data.personnel) {
			personnelMap.put(p.getId(), p);
		}
		
		final List<PersonnelDetails> personnelDetails = new ArrayList<PersonnelDetails>();
		
		// Only personnel owning at least one gauge get an entry; personnel without gauges are left
		// out.
		for (final Map.Entry<Long, List<GaugeSummary>> pair : gauges.entrySet()) {
			
			final PersonnelDetails pd = new PersonnelDetails();
			
			pd.Update(personnelMap.get(pair.getKey()));
			pd.setGauges(pair.getValue());
			pd.UpdateDetailsFromGauges();
			
			personnelDetails.add(pd);
		}		
		
		return personnelDetails;		
	}
	
    public static class DashboardPersonnelData {
        public final List<Personnel> personnel;
        public final List<GaugeSummary> gauges;
        
        public DashboardPersonnelData(final List<Personnel> personnel, final List<GaugeSummary> gauges) {
        	this.personnel = personnel;
        	this.gauges = gauges;
        }
    }
}
