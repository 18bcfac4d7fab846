/*
 * Names four severity levels with codes 0 to 3, from no event up to severe, plus a Mapper that
 * moves a level to and from its code for database use. EventCode.getSeverityLevel produces these
 * values, and PersonnelSummary and PersonnelDetails hold them. A null level is written as SQL
 * NULL, matched with IS NULL and read back as null.
 */
package com.alvovel.sbir.mdrs.data.type;

import android.content.ContentValues;
import android.database.Cursor;

import com.alvovel.sbir.database.TypeHandler;

public enum SeverityLevel {
	
	NO_EVENT_RECORDED (0),
	SUMMARY (1),
	MODERATE (2),
	SEVERE (3);
	
    private int code;

    SeverityLevel(final int code) {
        this.code = code;
    }

    /**
     * Linear search over the values; codes outside 0 to 3 give null rather than an exception.
     */
    public static SeverityLevel fromCode(final int code) {
        for (final SeverityLevel value : values()) {
            if (value.getCode() == code) {
                return value;
            }
        }

        return null;
    }

    public final int getCode() {
        return this.code;
    }

    public static class Mapper implements TypeHandler<SeverityLevel>
    {

        @Override
        public SeverityLevel fromCursor(final Cursor cursor, final int index) {
            if (cursor.isNull(index)) {
                return null;
            }

            return SeverityLevel.fromCode(cursor.getInt(index));
        }

        @Override
        public String generateWhereClause(final String columnName, final SeverityLevel value) {
            if (value == null) {
                return String.format("%1$s IS NULL", columnName);
            }
            // Compares with the integer code, so SEVERE on the highest_severity_event column gives
            // "highest_severity_event = 3".
            return String.format("%1$s = %2$s", columnName, value.getCode());
        }

        @Override
        public void populateContentValues(final ContentValues values, final String columnName,
                final SeverityLevel value) {
            if (value == null) {
                values.putNull(columnName);
            } else {
                values.put(columnName, value.getCode());
            }
        }

    }
}
