/*
 * Extends Note with one column tying a note to an event group; the primitive long id reads as 0
 * until set.
 */
package com.alvovel.sbir.mdrs.data.model;

import com.alvovel.sbir.database.Column;
import com.alvovel.sbir.database.Table;

@Table(name = "event_note")
public class EventNote extends Note
{
	@Column(name = "event_group_ID", referencedClass = EventGroup.class)
	private long eventGroupId;
	
	
	public long getEventGroupId() { return eventGroupId; }
	public void setEventGroupId(long eventGroupId) { this.eventGroupId = eventGroupId; }
}
