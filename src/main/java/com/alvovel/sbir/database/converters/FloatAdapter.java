/*
 * Converts floats between cursor, WHERE text and ContentValues, replacing null with 0 on each
 * path.
 */
package com.alvovel.sbir.database.converters;

import android.content.ContentValues;
import android.database.Cursor;

import com.alvovel.sbir.database.TypeHandler;

public final class FloatAdapter implements TypeHandler
{

	@Override public Object fromCursor(Cursor cursor, int columnIndex)
	{
		// SQL NULL reads as 0, indistinguishable from a stored zero.
		if(cursor.isNull(columnIndex))
			return 0f;
		
		return cursor.getFloat(columnIndex);
	}

	@Override public String generateWhereClause(String columnName, Object value)
	{
		Float fValue = (Float)value;
		if(fValue == null)
			fValue = 0f;
		
		// Widening to double before formatting writes the float's exact binary value, e.g. 0.1f
		// prints as 0.10000000149011612.
		return String.format("%1$s = %2$s", columnName, fValue.doubleValue());
	}

	@Override public void populateContentValues(ContentValues values, String columnName, Object value)
	{
		Float fValue = (Float)value;
		if(fValue == null)
			fValue = 0f;
		
		values.put(columnName, fValue);
	}

}
