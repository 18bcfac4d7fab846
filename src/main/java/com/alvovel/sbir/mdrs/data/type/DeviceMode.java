/*
 * Names two device modes, each with a fixed integer code, plus a Mapper that moves a mode to and
 * from that code for database use: reading it from a cursor, writing it into ContentValues, and
 * building a where clause. A null mode is written as SQL NULL, matched with IS NULL and read back
 * as null.
 */
package com.alvovel.sbir.mdrs.data.type;

import android.content.ContentValues;
import android.database.Cursor;

import com.alvovel.sbir.database.TypeHandler;

public enum DeviceMode {
	
	PERSONNEL (0),
	STRUCTURE (1);
	
    private int code;

    DeviceMode(final int code) {
        this.code = code;
    }

    /**
     * Linear search over the values; any code other than 0 or 1 gives null rather than an
     * exception, and fromCursor passes that null on.
     */
    public static DeviceMode fromCode(final int code) {
        for (final DeviceMode value : values()) {
            if (value.getCode() == code) {
                return value;
            }
        }

        return null;
    }

    public final int getCode() {
        return this.code;
    }

    public static class Mapper implements TypeHandler<DeviceMode>
    {

        @Override
        public DeviceMode fromCursor(final Cursor cursor, final int index) {
            if (cursor.isNull(index)) {
                return null;
            }

            return DeviceMode.fromCode(cursor.getInt(index));
        }

        @Override
        public String generateWhereClause(final String columnName, final DeviceMode value) {
            if (value == null) {
                return String.format("%1$s IS NULL", columnName);
            }
            return String.format("%1$s = %2$s", columnName, value.getCode());
        }

        @Override
        public void populateContentValues(final ContentValues values, final String columnName,
                final DeviceMode value) {
            if (value == null) {
                values.putNull(columnName);
            } else {
                values.put(columnName, value.getCode());
            }
        }

    }
}
