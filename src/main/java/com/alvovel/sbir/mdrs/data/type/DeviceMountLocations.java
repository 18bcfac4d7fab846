/*
 * Lists the places a device can be mounted, each with a fixed integer code, and can also be chosen
 * from a one-letter label. The nested Mapper moves a location to and from its code for database
 * use: reading a cursor, filling ContentValues, and building a where clause, with null written as
 * SQL NULL and read back as null.
 */
package com.alvovel.sbir.mdrs.data.type;

import android.content.ContentValues;
import android.database.Cursor;

import com.alvovel.sbir.database.TypeHandler;

public enum DeviceMountLocations {

	HEAD (0),
	CHEST (1),
	SHOULDER (2),
	SINGLE (3),
	UNDEFINED (4);
	
    private int code;

    DeviceMountLocations(final int code) {
        this.code = code;
    }

    /**
     * Linear search; codes outside 0 to 4 give null, not UNDEFINED.
     */
    public static DeviceMountLocations fromCode(final int code) {
        for (final DeviceMountLocations value : values()) {
            if (value.getCode() == code) {
                return value;
            }
        }

        return null;
    }
    
    /**
     * Any string other than the four upper-case letters, including lower case or an empty string,
     * gives UNDEFINED rather than null; a null letter throws NullPointerException, as a switch on
     * a String does.
     */
    public static DeviceMountLocations fromLetter(final String letter) {
    	switch (letter) {
    	case "H":
    		return HEAD;
    	case "C":
    		return CHEST;
    	case "S":
    		return SHOULDER;
    	case "A":
    		return SINGLE;
    	default:
    		return UNDEFINED;
    	}
    }

    public final int getCode() {
        return this.code;
    }

    /**
     * UNDEFINED is an ordinary value here, stored as code 4 and read back as UNDEFINED.
     */
    public static class Mapper implements TypeHandler<DeviceMountLocations>
    {

        @Override
        public DeviceMountLocations fromCursor(final Cursor cursor, final int index) {
            if (cursor.isNull(index)) {
                return null;
            }

            return DeviceMountLocations.fromCode(cursor.getInt(index));
        }

        @Override
        public String generateWhereClause(final String columnName, final DeviceMountLocations value) {
            if (value == null) {
                return String.format("%1$s IS NULL", columnName);
            }
            return String.format("%1$s = %2$s", columnName, value.getCode());
        }

        @Override
        public void populateContentValues(final ContentValues values, final String columnName,
                final DeviceMountLocations value) {
            if (value == null) {
                values.putNull(columnName);
            } else {
                values.put(columnName, value.getCode());
            }
        }

    }

}
