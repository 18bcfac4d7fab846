/*
 * Holds one pressure recording as a row of the pressure_data table, mapped field by field through
 * Column annotations, with plain getters and setters that check nothing and tie no field to
 * another.
 */
package com.alvovel.sbir.mdrs.data.model;

import com.alvovel.sbir.database.Column;
import com.alvovel.sbir.database.Table;

@Table(name = "pressure_data")
public class PressureData {
	
	/**
	 * Boxed, so unlike the int columns below it can be null; the annotation marks it as the
	 * table's primary key.
	 */
	@Column(name = "ID", primaryKey = true)
	private Long id;
	
	@Column(name = "num_samples")
	private int numSamples;
	
	@Column(name = "event_ref_level")
	private int eventRefLevel;
	
	@Column(name = "sample_rate")
	private int sampleRate;
	
	@Column(name = "pre_event_samples")
    private int preEventSamples;
	
	/**
	 * The recorded samples as 16-bit values; the setter keeps the caller's array object itself, so
	 * later writes to that array show through getDataRaw.
	 */
	@Column(name = "data_raw")
	private short[] dataRaw;

	public short[] getDataRaw() {
		return dataRaw;
	}

	public int getEventRefLevel() {
		return eventRefLevel;
	}

	public Long getId() {
		return id;
	}

	public int getNumSamples() {
		return numSamples;
	}

	public int getPreEventSamples() {
		return preEventSamples;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public void setDataRaw(short[] dataRaw) {
		this.dataRaw = dataRaw;
	}

	public void setEventRefLevel(int eventRefLevel) {
		this.eventRefLevel = eventRefLevel;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setNumSamples(int numSamples) {
		this.numSamples = numSamples;
	}

	public void setPreEventSamples(int preEventSamples) {
		this.preEventSamples = preEventSamples;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

}
