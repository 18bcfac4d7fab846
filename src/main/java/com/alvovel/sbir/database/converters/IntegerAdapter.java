/*
 * Converts ints between cursor, WHERE text and ContentValues, treating null as 0 on every path, so
 * a stored NULL reads back as 0.
 */
package com.alvovel.sbir.database.converters;

import android.content.ContentValues;
import android.database.Cursor;

import com.alvovel.sbir.database.TypeHandler;

public final class IntegerAdapter implements TypeHandler
{

	@Override public Object fromCursor(Cursor cursor, int columnIndex)
	{
		if(cursor.isNull(columnIndex))
			return 0;
		
		return cursor.getInt(columnIndex);
	}

	@Override public String generateWhereClause(String columnName, Object value)
	{
		Integer iValue = (Integer)value;
		if(iValue == null)
			iValue = 0;
		
		// A null argument matches rows holding 0, not NULL rows, e.g. "count = 0".
		return String.format("%1$s = %2$s", columnName, iValue);
	}

	@Override public void populateContentValues(ContentValues values, String columnName, Object value)
	{
		Integer iValue = (Integer)value;
		if(iValue == null)
			iValue = 0;
		
		values.put(columnName, iValue);
	}

}
