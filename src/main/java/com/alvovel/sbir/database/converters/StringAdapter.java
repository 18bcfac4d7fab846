/*
 * Reads and writes text columns and builds WHERE tests that embed the string as a quoted SQL
 * literal, or an IS NULL test for null.
 */
package com.alvovel.sbir.database.converters;

import android.content.ContentValues;
import android.database.Cursor;

import com.alvovel.sbir.database.TypeHandler;

public final class StringAdapter implements TypeHandler
{

	@Override public Object fromCursor(Cursor cursor, int columnIndex)
	{
		return cursor.getString(columnIndex);
	}

	@Override public String generateWhereClause(String columnName, Object value)
	{
		String sValue = (String)value; 
				
		if(sValue == null)
			return String.format("%1$s IS NULL", columnName);
		else
		{
			// Escape any ' values into '' values. SQLite doesn't have an escape character beyond this.
			sValue = sValue.replace("'", "''");

			// e.g. the value it's becomes name = 'it''s'.
			return String.format("%1$s = '%2$s'", columnName, sValue);
		}
	}

	@Override public void populateContentValues(ContentValues values, String columnName, Object value)
	{
		// A null string passes through as SQL NULL.
		values.put(columnName, (String)value);
	}

}
