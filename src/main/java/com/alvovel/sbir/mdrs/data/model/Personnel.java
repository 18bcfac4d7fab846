/*
 * Maps one personnel row with an ID primary key, a non-null edi_pi, highest_severity_event,
 * is_right_shoulder and number_of_event_groups, all read and written through plain accessors.
 */
package com.alvovel.sbir.mdrs.data.model;

import com.alvovel.sbir.database.Column;
import com.alvovel.sbir.database.Table;
import com.alvovel.sbir.mdrs.data.type.SeverityLevel;

import java.util.List;

@Table (name = "personnel")
public class Personnel {
    @Column (
            name = "edi_pi",
            nullable = false
    )
    private String ediPi;

    // Has no @Column and no setter, and no method here assigns it, so on an object built only
    // through these setters getGauges returns null. When the list is set, getGauges returns the
    // list itself, not a copy.
    private List<Gauge> gauges;

    @Column (
            name = "highest_severity_event"
    )
    private SeverityLevel highestSeverityEvent;

    @Column (
            name = "ID",
            primaryKey = true
    )
    private Long id;

    @Column (
            name = "is_right_shoulder"
    )
    private boolean isRightShoulder;

    @Column (
            name = "number_of_event_groups"
    )
    private int numberOfEventGroups;

    public String getEdiPi(){
        return this.ediPi;
    }

    public List<Gauge> getGauges(){
        return gauges;
    }

    public SeverityLevel getHighestSeverityEvent(){
        return this.highestSeverityEvent;
    }

    public Long getId(){
        return this.id;
    }

    public int getNumberOfEventGroups(){
        return this.numberOfEventGroups;
    }

    // Under JavaBeans naming, isRightShoulder and setRightShoulder form property rightShoulder,
    // while the field is isRightShoulder and the column is_right_shoulder.
    public boolean isRightShoulder(){
        return this.isRightShoulder;
    }

    public void setEdiPi(final String ediPi){
        this.ediPi = ediPi;
    }

    public void setHighestSeverityEvent(final SeverityLevel highestSeverityEvent){
        this.highestSeverityEvent = highestSeverityEvent;
    }

    public void setId(final Long id){
        this.id = id;
    }

    public void setNumberOfEventGroups(final int numberOfEventGroups){
        this.numberOfEventGroups = numberOfEventGroups;
    }

    public void setRightShoulder(boolean rightShoulder) {
        this.isRightShoulder = rightShoulder;
    }
}
