/*
 * Stores a Date as whole seconds since the epoch and converts it back, keeping null as SQL NULL.
 */
package com.alvovel.sbir.database.converters;

import android.content.ContentValues;
import android.database.Cursor;

import com.alvovel.sbir.database.TypeHandler;

import java.util.Date;

public final class DateAdapter implements TypeHandler
{

	@Override
	public Object fromCursor(Cursor cursor, int columnIndex)
	{
		if(cursor.isNull(columnIndex))
			return null;
		
		// Stored seconds are scaled to milliseconds, e.g. 90 becomes 90000.
		return new Date(cursor.getLong(columnIndex) * 1000L);
	}

	@Override
	public String generateWhereClause(String columnName, Object value)
	{
		Date dValue = (Date)value;
		
		// Null must become IS NULL, since "= NULL" never matches in SQL.
		if(dValue == null)
			return String.format("%1$s IS NULL", columnName);
		
		// Division drops sub-second parts, so 1999 ms compares as 1.
		return String.format("%1$s = %2$s", columnName, dValue.getTime() / 1000L);
	}

	@Override
	public void populateContentValues(ContentValues values, String columnName, Object value)
	{
		Date dValue = (Date)value;
		
		// If the value is null, just pass the null value down
		if(dValue == null)
			values.put(columnName, (Long)null);
		else
			values.put(columnName, dValue.getTime() / 1000L);
	}

}
