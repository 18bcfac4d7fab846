/*
 * Maps a raw byte-array column between a Cursor row and ContentValues, passing the bytes through
 * unchanged in both directions.
 */
package com.alvovel.sbir.database.converters;

import android.content.ContentValues;
import android.database.Cursor;

import com.alvovel.sbir.database.TypeHandler;

public final class BlobAdapter implements TypeHandler
{

	@Override
	public Object fromCursor(Cursor cursor, int columnIndex)
	{
		return cursor.getBlob(columnIndex);
	}

	@Override
	public String generateWhereClause(String columnName, Object value)
	{
		// Blob values have no text form here, so every call fails.
		throw new UnsupportedOperationException();
	}

	@Override
	public void populateContentValues(ContentValues values, String columnName, Object value)
	{
		values.put(columnName, (byte[])value);
	}

}
