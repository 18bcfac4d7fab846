/*
 * Summarises a set of events as one event_group record: it keeps the highest severity, the largest
 * peak overpressure, total positive impulse and peak acceleration, the number of events and their
 * mean time. A group is started from one Event with the Event constructor and grown by calling
 * AddEvent once per further event; each call folds the new event into the running maxima, the
 * count and the average time. Neither call touches the events list or the personnel object, which
 * are only set through their setters.
 */
package com.alvovel.sbir.mdrs.data.model;

import com.alvovel.sbir.database.Column;
import com.alvovel.sbir.database.Table;
import com.alvovel.sbir.mdrs.data.type.SeverityLevel;

import java.util.Date;
import java.util.List;

@Table(name = "event_group")
public class EventGroup
{
	@Column(name = "ID", primaryKey = true)
	private Long id;
	
	/**
	 * Primitive long copied from the first event's gauge; AddEvent never updates it, even when a
	 * later event's gauge gives another personnel id.
	 */
	@Column(name = "personnel_ID", referencedClass = Personnel.class)
	private long personnelId;
	
	@Column(name = "user_name")
	private String userName;
	
	@Column(name = "unit_name")
	private String unitName;
	
	@Column(name = "average_event_time", nullable = false)
	private Date eventTime;
	
	@Column(name = "highest_severity_event")
	private SeverityLevel highestSeverityEvent;
	
	@Column(name = "number_of_events")
	private int numberOfEvents;
	
	@Column(name = "max_peak_overpressure")
	private int peakOverpressure;
	
	@Column(name = "max_total_positive_impulse")
	private long totalPositiveImpulse;
	
	@Column(name = "max_peak_acceleration")
	private int peakAcceleration;
	
	@Column(name = "priority_flag")
	private boolean priorityFlag;
	
	/**
	 * Not a column; filled only through setEvents, so it does not track events passed to AddEvent.
	 */
	private List<Event> events;
	
	private Personnel personnel;
	
	
	
	/* Constructors */
	public EventGroup() { }
	
	/**
	 * Seeds every summary value from a single event so that AddEvent has values to compare
	 * against; the event's gauge and event code must be non-null or a NullPointerException is
	 * thrown.
	 */
	public EventGroup(Event event)
	{
		id = null;
		personnelId = event.getGauge().getPersonnelId();
		
		highestSeverityEvent = event.getEventCode().getSeverityLevel();
		peakOverpressure = event.getPeakOverpressure();
		totalPositiveImpulse = event.getTotalPositiveImpulse();
		peakAcceleration = event.getPeakAcceleration();
		
		userName = event.getGauge().getUserName();
		unitName = event.getGauge().getUnitName();
		
		eventTime = event.getTime();
		// The count must start at 1 because AddEvent weights the stored time by it when averaging.
		numberOfEvents = 1;
		priorityFlag = false;
	}
	
	
	/* Methods */
	public void AddEvent(Event event)
	{
		// Severity levels are compared by getCode(), and on a tie the stored level stays; the
		// three blocks below keep the larger of the stored and new value the same way.
		highestSeverityEvent = (event.getEventCode().getSeverityLevel().getCode() > highestSeverityEvent.getCode()) ?
			event.getEventCode().getSeverityLevel() : highestSeverityEvent;
		
		peakOverpressure = (event.getPeakOverpressure() > peakOverpressure) ?
			event.getPeakOverpressure() : peakOverpressure;
		
		totalPositiveImpulse = (event.getTotalPositiveImpulse() > totalPositiveImpulse) ?
			event.getTotalPositiveImpulse() : totalPositiveImpulse;
		
		peakAcceleration = (event.getPeakAcceleration() > peakAcceleration) ?
			event.getPeakAcceleration() : peakAcceleration;
		
		// Overwritten by each added event, so the names always come from the most recently added
		// event's gauge.
		userName = event.getGauge().getUserName();
		unitName = event.getGauge().getUnitName();
		// Running average of the event times
		eventTime = new Date(((eventTime.getTime() * numberOfEvents) + event.getTime().getTime()) / (numberOfEvents + 1));
		numberOfEvents++;
	}
	

	// Getters
	public Date getEventTime() { return eventTime; }
	public List<Event> getEvents() { return events; }
	public SeverityLevel getHighestSeverityEvent() { return highestSeverityEvent; }
	public Long getId() { return id; }
	public int getNumberOfEvents() { return numberOfEvents; }
	public int getPeakAcceleration() { return peakAcceleration; }
	public int getPeakOverpressure() { return peakOverpressure; }
	public Personnel getPersonnel() { return personnel; }
	public long getPersonnelId() { return personnelId; }
	public long getTotalPositiveImpulse() { return totalPositiveImpulse; }
	public String getUnitName() { return unitName; }
	public String getUserName() { return userName; }
	public boolean isPriorityFlag() { return priorityFlag; }
	
	
	// Setters
	public void setEventTime(Date eventTime) { this.eventTime = eventTime; }
	public void setEvents(List<Event> events) { this.events = events; }
	public void setHighestSeverityEvent(SeverityLevel highestSeverityEvent) { this.highestSeverityEvent = highestSeverityEvent; }
	public void setId(Long id) { this.id = id; }
	public void setNumberOfEvents(int numberOfEvents) { this.numberOfEvents = numberOfEvents; }
	public void setPeakAcceleration(int peakAcceleration) { this.peakAcceleration = peakAcceleration; }
	public void setPeakOverpressure(int peakOverpressure) { this.peakOverpressure = peakOverpressure; }
	public void setPersonnel(Personnel personnel) { this.personnel = personnel; }
	public void setPersonnelId(long personnelId) { this.personnelId = personnelId; }
	public void setPriorityFlag(boolean priorityFlag) { this.priorityFlag = priorityFlag; }
	public void setTotalPositiveImpulse(long totalPositiveImpulse) { this.totalPositiveImpulse = totalPositiveImpulse; }
	public void setUnitName(String unitName) { this.unitName = unitName; }
	public void setUserName(String userName) { this.userName = userName; }
}
