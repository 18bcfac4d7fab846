/*
 * Holds one acceleration recording as a persistable record: sample counts and rates for a fast and
 * a slow stream, a pre-event sample count, three short arrays for the x, y and z channels and a
 * float array for the m channel. The Table and Column annotations name the accel_data table and
 * its columns, and Event points to a row through its accel_data_ID column.
 */
package com.alvovel.sbir.mdrs.data.model;

import com.alvovel.sbir.database.Column;
import com.alvovel.sbir.database.Table;

@Table(name = "accel_data")
public class AccelData
{
	/**
	 * Boxed Long, so a record that has no id yet can carry null; the int fields below default to 0
	 * instead.
	 */
	@Column(name = "ID", primaryKey = true)
	private Long id;
	
	@Column(name = "fast_num_samples")
	private int fastNumSamples;
	
	@Column(name = "fast_pre_event_samples")
	private int fastPreEventSamples;
	
	@Column(name = "fast_sample_rate")
	private int fastSampleRate;
	
	/**
	 * Stored as floats, unlike the three short channel arrays below.
	 */
	@Column(name = "m_accel")
	private float[] mAccel;
	
	@Column(name = "slow_num_samples")
	private int slowNumSamples;
	
	@Column(name = "slow_sample_rate")
	private int slowSampleRate;
	
	@Column(name = "x_accel")
	private short[] xAccel;
	
	@Column(name = "y_accel")
	private short[] yAccel;
	
	@Column(name = "z_accel")
	private short[] zAccel;

	
	// Getters
	public int getFastNumSamples() { return fastNumSamples; }
	public int getFastPreEventSamples() { return fastPreEventSamples; }
	public int getFastSampleRate() { return fastSampleRate; }
	public Long getId() { return id; }
	public float[] getMAccel() { return mAccel; }
	public int getSlowNumSamples() { return slowNumSamples; }
	public int getSlowSampleRate() { return slowSampleRate; }
	/**
	 * The array getters return the stored array itself, so writing into a returned array changes
	 * this record.
	 */
	public short[] getXAccel() { return xAccel; }
	public short[] getYAccel() { return yAccel; }
	public short[] getZAccel() { return zAccel; }
	
	
	// Setters
	public void setFastNumSamples(int fastNumSamples) { this.fastNumSamples = fastNumSamples; }
	public void setFastPreEventSamples(int fastPreEventSamples) { this.fastPreEventSamples = fastPreEventSamples; }
	public void setFastSampleRate(int fastSampleRate) { this.fastSampleRate = fastSampleRate; }
	public void setId(Long id) { this.id = id; }
	public void setMAccel(float[] mAccel) { this.mAccel = mAccel; }
	public void setSlowNumSamples(int slowNumSamples) { this.slowNumSamples = slowNumSamples; }
	public void setSlowSampleRate(int slowSampleRate) { this.slowSampleRate = slowSampleRate; }
	/**
	 * Keeps the caller's array reference without copying it, so later changes the caller makes to
	 * that array show up here.
	 */
	public void setXAccel(short[] accel) { xAccel = accel; }
	public void setYAccel(short[] accel) { yAccel = accel; }
	public void setZAccel(short[] accel) { zAccel = accel; }
}
