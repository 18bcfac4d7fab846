/*
 * Maps a gauge_note row: it inherits Note's columns and adds gauge_ID, a primitive long
 * referencing Gauge that reads 0 until set.
 */
package com.alvovel.sbir.mdrs.data.model;

import com.alvovel.sbir.database.Column;
import com.alvovel.sbir.database.Table;

@Table (name = "gauge_note")
public class GaugeNote extends Note {
    @Column (
            name = "gauge_ID",
            referencedClass = Gauge.class
    )
    private long gaugeId;

    public long getGaugeId(){
        return this.gaugeId;
    }

    public void setGaugeId(final long gaugeId){
        this.gaugeId = gaugeId;
    }
}
