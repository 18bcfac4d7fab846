/*
 * Converts longs between cursor, WHERE text and ContentValues, substituting 0 for null in each
 * direction.
 */
package com.alvovel.sbir.database.converters;

import android.content.ContentValues;
import android.database.Cursor;

import com.alvovel.sbir.database.TypeHandler;

public final class LongAdapter implements TypeHandler
{

	@Override public Object fromCursor(Cursor cursor, int columnIndex)
	{
		// SQL NULL reads as 0L, so NULL and zero look the same to callers.
		if(cursor.isNull(columnIndex))
			return 0L;
		
		return cursor.getLong(columnIndex);
	}

	@Override public String generateWhereClause(String columnName, Object value)
	{
		Long lValue = (Long)value;
		if(lValue == null)
			lValue = 0L;
		
		// Produces, e.g., "id = 42"; null yields "id = 0".
		return String.format("%1$s = %2$s", columnName, lValue);
	}

	@Override public void populateContentValues(ContentValues values, String columnName, Object value)
	{
		Long lValue = (Long)value;
		if(lValue == null)
			lValue = 0L;
		
		values.put(columnName, lValue);
	}

}
