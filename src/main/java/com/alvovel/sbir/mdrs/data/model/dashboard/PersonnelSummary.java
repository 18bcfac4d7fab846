/*
 * Pairs a personnel ID with the highest severity level recorded for that personnel, as two
 * annotated columns with plain accessors.
 */
package com.alvovel.sbir.mdrs.data.model.dashboard;

import com.alvovel.sbir.database.Column;
import com.alvovel.sbir.mdrs.data.type.SeverityLevel;

public class PersonnelSummary {

	@Column (name = "ID")
	private Long id;
	
	@Column(name = "highest_severity_event")
	private SeverityLevel highestSeverityEvent;

	public SeverityLevel getHighestSeverityEvent() {
		return highestSeverityEvent;
	}

	public Long getId() {
		return id;
	}

	public void setHighestSeverityEvent(SeverityLevel highestSeverityEvent) {
		this.highestSeverityEvent = highestSeverityEvent;
	}

	public void setId(Long id) {
		this.id = id;
	}

	
	
}
