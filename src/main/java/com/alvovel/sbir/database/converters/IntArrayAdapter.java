/*
 * Packs an int array into a little-endian blob of four bytes per element and unpacks it, keeping a
 * null array as SQL NULL; both directions must agree on byte order and width.
 */
package com.alvovel.sbir.database.converters;

import android.content.ContentValues;
import android.database.Cursor;

import com.alvovel.sbir.database.TypeHandler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class IntArrayAdapter implements TypeHandler
{

	@Override
	public Object fromCursor(Cursor cursor, int columnIndex)
	{
		byte[] data = cursor.getBlob(columnIndex);
		
		if(data == null)
			return null;
		
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		// Length is bytes / 4, rounded down: a 9-byte blob gives 2 ints and the last byte is
		// skipped.
		int[] value = new int[buffer.capacity() / Integer.BYTES];
		for(int i = 0; i < value.length; i++)
			value[i] = buffer.getInt();
		
		return value;
	}

	@Override
	public String generateWhereClause(String columnName, Object value)
	{
		// Blob arrays are never compared in WHERE clauses; every call throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public void populateContentValues(ContentValues values, String columnName, Object value)
	{	
		int[] data = (int[])value;
		
		if(data == null)
		{
			values.putNull(columnName);
			return;
		}
		
		ByteBuffer buffer = ByteBuffer.allocate(data.length * Integer.BYTES);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		for(int i : data)
			buffer.putInt(i);
		
		values.put(columnName, buffer.array());
	}

}
