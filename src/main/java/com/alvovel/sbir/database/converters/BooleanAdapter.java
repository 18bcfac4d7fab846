/*
 * Stores booleans as the integers 0 or 1 and reads any nonzero integer back as true, treating null
 * as false on every path.
 */
package com.alvovel.sbir.database.converters;

import android.content.ContentValues;
import android.database.Cursor;

import com.alvovel.sbir.database.TypeHandler;

public final class BooleanAdapter implements TypeHandler
{

	@Override
	public Object fromCursor(Cursor cursor, int columnIndex)
	{
		// SQL NULL reads as false, never as a null Boolean.
		if(cursor.isNull(columnIndex))
			return false;
				
		return cursor.getInt(columnIndex) != 0;
	}

	@Override
	public String generateWhereClause(String columnName, Object value)
	{
		Boolean bValue = (Boolean)value;
		// Null and false both map to 0, e.g. "done = 0".
		int iValue = (bValue == null || !bValue) ? 0 : 1;
				
		return String.format("%1$s = %2$s", columnName, iValue);
	}

	@Override
	public void populateContentValues(ContentValues values, String columnName, Object value)
	{
		Boolean bValue = (Boolean)value;
		int iValue = (bValue == null || !bValue) ? 0 : 1;
				
		values.put(columnName, iValue);
	}

}
