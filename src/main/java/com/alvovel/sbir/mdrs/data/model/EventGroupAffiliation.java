/*
 * Links a personnel record, a gauge and an event group through three nullable id columns of the
 * event_group_affiliation table, with no other data or behaviour.
 */
package com.alvovel.sbir.mdrs.data.model;

import com.alvovel.sbir.database.Column;
import com.alvovel.sbir.database.Table;

@Table(name = "event_group_affiliation")
public class EventGroupAffiliation
{
	@Column(name = "ID", primaryKey = true)
	private Long id;
	
	@Column(name = "personnel_ID", referencedClass = Personnel.class)
	private Long personnelId;
	
	@Column(name = "gauge_ID", referencedClass = Gauge.class)
	private Long gaugeId;
	
	@Column(name = "event_group_ID", referencedClass = EventGroup.class)
	private Long eventGroupId;
	
	
	
	public EventGroupAffiliation() { }
	
	/**
	 * Leaves id null and stores the three ids as given; none of them is checked, so any may be
	 * null.
	 */
	public EventGroupAffiliation(Long personnelId, Long gaugeId, Long eventGroupId)
	{
		id = null;
		this.personnelId = personnelId;
		this.gaugeId = gaugeId;
		this.eventGroupId = eventGroupId;
	}
	
	
	// Getters
	public Long getEventGroupId() { return eventGroupId; }
	public Long getGaugeId() { return gaugeId; }
	public Long getId() { return id; }
	public Long getPersonnelId() { return personnelId; }
	
	
	// Setters
	public void setEventGroupId(Long eventGroupId) { this.eventGroupId = eventGroupId; }
	public void setGaugeId(Long gaugeId) { this.gaugeId = gaugeId; }
	public void setId(Long id) { this.id = id; }
	public void setPersonnelId(Long personnelId) { this.personnelId = personnelId; }
}
