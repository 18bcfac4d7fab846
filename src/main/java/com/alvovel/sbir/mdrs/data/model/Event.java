/*
 * Records one event reported by a gauge: its time, event code, temperature, peak acceleration and
 * overpressure, total positive impulse, raw supply and error readings and group membership, each
 * tied to an event table column through the Column annotations. Links to Gauge, PressureData,
 * AccelData and EventGroup are held twice, as id columns and as plain object fields with no
 * annotation, which are filled separately and not kept in step by this class. EventGroup reads the
 * gauge and event code of an Event, so both must be set before the event is grouped.
 */
package com.alvovel.sbir.mdrs.data.model;

import com.alvovel.sbir.database.Column;
import com.alvovel.sbir.database.Table;
import com.alvovel.sbir.mdrs.data.type.EventCode;

import java.util.Date;

@Table(name = "event")
public class Event
{
	@Column(name = "ID", primaryKey = true)
	private Long id;
	
	/**
	 * Marked not nullable, but the boxed Long still starts null until setGaugeId is called.
	 */
	@Column(name = "gauge_ID", referencedClass = Gauge.class, nullable = false)
	private Long gaugeId;
	
	/**
	 * Primitive long, so an unset value reads as 0 rather than null, unlike the id columns.
	 */
	@Column(name = "gauge_event_ID")
	private long gaugeEventId;
	
	@Column(name = "time", nullable = false)
	private Date time;
		
	/**
	 * Boxed Integer columns such as this one and the voltage and error readings below can hold
	 * null for a missing reading, where the primitive columns fall back to 0.
	 */
	@Column(name = "temperature")
	private Integer temperature;
	
	@Column(name = "peak_acceleration")
	private int peakAcceleration;
	
	@Column(name = "peak_overpressure")
	private int peakOverpressure;
	
	@Column(name = "pressure_data_ID", referencedClass = PressureData.class)
	private Long pressureDataId;
	
	@Column(name = "accel_data_ID", referencedClass = AccelData.class)
	private Long accelerationDataId;
	
	/**
	 * EventGroup takes the severity level from this code both when it is created from an event and
	 * in AddEvent, so a null code there throws a NullPointerException.
	 */
	@Column(name = "event_code", nullable = false)
	private EventCode eventCode;
	
	@Column(name = "raw_data_exists_flag")
	private boolean rawDataExistsFlag;
	
	@Column(name = "false_event_ignore_count")
	private int falseEventIgnoreCount;
	
	@Column(name = "pressure_baseline")
	private int pressureBaseline;
	
	@Column(name = "total_positive_impulse")
	private long totalPositiveImpulse;
	
	@Column(name = "vbias_raw")
	private Integer vBiasRaw;
	
	@Column(name = "vexcite_raw")
	private Integer vExciteRaw;
	
	@Column(name = "vdd")
	private Integer vdd;
	
	@Column(name = "baccel_error")
	private Integer bAccelError;
	
	@Column(name = "bpressure_error")
	private Integer bPressureError;
	
	@Column(name = "NIE")
	private boolean nie;
	
	@Column(name = "NIE_change_date")
	private Date nieChangeDate;
	
	/**
	 * Set only through setEventGroupId; neither the EventGroup constructor nor AddEvent writes the
	 * group id back into the event.
	 */
	@Column(name = "event_group_ID", referencedClass = EventGroup.class)
	private Long eventGroupId;
	
	/**
	 * Loaded objects with no Column annotation; setting one does not change the matching id field,
	 * so both have to be set to keep them consistent.
	 */
	private PressureData pressureData;
	private AccelData accelData;
	private Gauge gauge;
	
	
	
	// Getters
	public AccelData getAccelData() { return accelData; }
	public Long getAccelerationDataId() { return accelerationDataId; }
	public EventCode getEventCode() { return eventCode; }
	public Long getEventGroupId() { return eventGroupId; }
	public int getFalseEventIgnoreCount() { return falseEventIgnoreCount; }
	/**
	 * Returns null until setGauge is called; EventGroup dereferences it without a check to read
	 * the personnel id, user name and unit name.
	 */
	public Gauge getGauge() { return gauge; }
	public long getGaugeEventId() { return gaugeEventId; }
	public Long getGaugeId() { return gaugeId; }
	public Long getId() { return id; }
	public Date getNieChangeDate() { return nieChangeDate; }
	public int getPeakAcceleration() { return peakAcceleration; }
	public int getPeakOverpressure() { return peakOverpressure; }
	public int getPressureBaseline() { return pressureBaseline; }
	public PressureData getPressureData() { return pressureData; }
	public Long getPressureDataId() { return pressureDataId; }
	public Integer getTemperature() { return temperature; }
	public Date getTime() { return time; }
	public long getTotalPositiveImpulse() { return totalPositiveImpulse; }
	public Integer getVdd() { return vdd; }
	public Integer getbAccelError() { return bAccelError; }
	public Integer getbPressureError() { return bPressureError; }
	public Integer getvBiasRaw() { return vBiasRaw; }
	public Integer getvExciteRaw() { return vExciteRaw; }
	public boolean isNie() { return nie; }
	public boolean isRawDataExistsFlag() { return rawDataExistsFlag; }
	
	
	// Setters
	public void setAccelData(AccelData data) { accelData = data; }
	public void setAccelerationDataId(Long id) { accelerationDataId = id; }
	public void setEventCode(EventCode code) { eventCode = code; }
	public void setEventGroupId(Long eventGroupId) { this.eventGroupId = eventGroupId; }
	public void setFalseEventIgnoreCount(int falseEventIgnoreCount) { this.falseEventIgnoreCount = falseEventIgnoreCount; }
	public void setGauge(Gauge gauge) { this.gauge = gauge; }
	public void setGaugeEventId(long gaugeEventId) { this.gaugeEventId = gaugeEventId; }
	public void setGaugeId(Long gaugeId) { this.gaugeId = gaugeId; }
	public void setId(Long id) { this.id = id; }
	public void setNie(boolean nie) { this.nie = nie; }
	public void setNieChangeDate(Date nieChangeDate) { this.nieChangeDate = nieChangeDate; }
	public void setPeakAcceleration(int peakAcceleration) { this.peakAcceleration = peakAcceleration; }
	public void setPeakOverpressure(int peakOverpressure) { this.peakOverpressure = peakOverpressure; }
	public void setPressureBaseline(int pressureBaseline) { this.pressureBaseline = pressureBaseline; }
	public void setPressureData(PressureData pressureData) { this.pressureData = pressureData; }
	public void setPressureDataId(Long pressureDataId) { this.pressureDataId = pressureDataId; }
	public void setRawDataExistsFlag(boolean rawDataExistsFlag) { this.rawDataExistsFlag = rawDataExistsFlag; }
	public void setTemperature(Integer temperature) { this.temperature = temperature; }
	public void setTime(Date time) { this.time = time; }
	public void setTotalPositiveImpulse(long totalPositiveImpulse) { this.totalPositiveImpulse = totalPositiveImpulse; }
	public void setVdd(Integer vdd) { this.vdd = vdd; }
	public void setbAccelError(Integer bAccelError) { this.bAccelError = bAccelError; }
	public void setbPressureError(Integer bPressureError) { this.bPressureError = bPressureError; }
	public void setvBiasRaw(Integer vBiasRaw) { this.vBiasRaw = vBiasRaw; }
	public void setvExciteRaw(Integer vExciteRaw) { this.vExciteRaw = vExciteRaw; }
}
