/*
 * Converts Long values with null kept distinct from zero: NULL reads as null, null writes as SQL
 * NULL, and null filters use IS NULL.
 */
package com.alvovel.sbir.database.converters;

import android.content.ContentValues;
import android.database.Cursor;

import com.alvovel.sbir.database.TypeHandler;

public final class NullableLongAdapter implements TypeHandler
{

	@Override public Object fromCursor(Cursor cursor, int columnIndex)
	{
		if(cursor.isNull(columnIndex))
			return null;
		
		return cursor.getLong(columnIndex);
	}

	@Override public String generateWhereClause(String columnName, Object value)
	{
		Long lValue = (Long)value;
		
		// An equality test against NULL never matches, hence IS NULL.
		if(lValue == null)
			return String.format("%1$s IS NULL", columnName);
		
		// e.g. "parent = 7".
		return String.format("%1$s = %2$s", columnName, lValue);
	}

	@Override public void populateContentValues(ContentValues values, String columnName, Object value)
	{
		values.put(columnName, (Long)value);
	}

}
