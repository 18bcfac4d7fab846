/*
 * Wraps an integer bit mask of event flags: low bits mark an error and three severity grades,
 * higher bits mark sensor problems, and each is-test checks one bit. getSeverityLevel reduces the
 * mask to a single SeverityLevel, and the nested Mapper stores the raw integer in one column.
 */
package com.alvovel.sbir.mdrs.data.type;

import android.content.ContentValues;
import android.database.Cursor;

import com.alvovel.sbir.database.TypeHandler;

public class EventCode {
	
	/**
	 * Single-bit masks 1, 2, 4 and 8, so several can be set in one code at once.
	 */
	public static final short NONE = 0;
	public static final short ERROR = 1;
	public static final short MILD = 2;
	public static final short MODERATE = 4;
	public static final short SEVERE = 8;
	
	/**
	 * Bits 8 to 10, values 256, 512 and 1024, clear of the grade bits below.
	 */
	public static final short NO_ACCEL = 1 << 8;
	public static final short BAD_ATM_PRESSURE = 1 << 9;
	public static final short NO_NEG_PRESSURE = 1 << 10;
	
	private int code;
    
    public EventCode(final int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
    
    /**
     * The highest set grade wins: code 6 sets bits 2 and 4, so isSevere fails, isModerate holds
     * and the result is MODERATE; code 2 alone gives SUMMARY, and code 1, only ERROR, gives
     * NO_EVENT_RECORDED.
     */
    public SeverityLevel getSeverityLevel() {
    	if (isSevere()) {
    		return SeverityLevel.SEVERE;
    	} else if (isModerate()) {
    		return SeverityLevel.MODERATE;
    	} else if (isMild()) {
    		return SeverityLevel.SUMMARY;
    	} else {
    		return SeverityLevel.NO_EVENT_RECORDED;
    	}
    }
    
    public boolean isError() {
		return (code & ERROR) == ERROR;
	}
    
    public boolean isMild() {
		return (code & MILD) == MILD;
	}
    
    public boolean isModerate() {
		return (code & MODERATE) == MODERATE;
	}
    
    public boolean isSevere() {
		return (code & SEVERE) == SEVERE;
	}
    
    public boolean isNoAccel() {
		return (code & NO_ACCEL) == NO_ACCEL;
	}

	public boolean isBadAtmPressure() {
		return (code & BAD_ATM_PRESSURE) == BAD_ATM_PRESSURE;
	}
	
	public boolean isNoNegPressure() {
		return (code & NO_NEG_PRESSURE) == NO_NEG_PRESSURE;
	}

    public static class Mapper implements TypeHandler<EventCode> {

        @Override
        public EventCode fromCursor(final Cursor cursor, final int index) {
            if (cursor.isNull(index)) {
                return null;
            }

            // Wraps any integer without a lookup, so unlike the enum mappers no stored code turns
            // into null here.
            return new EventCode(cursor.getInt(index));
        }

        @Override
        public String generateWhereClause(final String columnName, final EventCode value) {
            if (value == null) {
                return String.format("%1$s IS NULL", columnName);
            }
            return String.format("%1$s = %2$s", columnName, value.getCode());
        }

        @Override
        public void populateContentValues(final ContentValues values, final String columnName,
                final EventCode value) {
            if (value == null) {
                values.putNull(columnName);
            } else {
                values.put(columnName, value.getCode());
            }
        }

    }

}
