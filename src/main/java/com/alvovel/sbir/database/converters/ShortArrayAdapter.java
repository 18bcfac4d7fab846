/*
 * Packs a short array into a little-endian blob of two bytes per element and unpacks it, keeping a
 * null array as SQL NULL; both directions must use the same byte order and width.
 */
package com.alvovel.sbir.database.converters;

import android.content.ContentValues;
import android.database.Cursor;

import com.alvovel.sbir.database.TypeHandler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ShortArrayAdapter implements TypeHandler
{

	@Override
	public Object fromCursor(Cursor cursor, int columnIndex)
	{
		byte[] data = cursor.getBlob(columnIndex);
		
		if(data == null)
			return null;
		
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		// Count is bytes / 2 rounded down: a 5-byte blob gives 2 shorts, dropping the last byte.
		short[] value = new short[buffer.capacity() / Short.BYTES];
		for(int i = 0; i < value.length; i++)
			value[i] = buffer.getShort();
		
		return value;
	}

	@Override
	public String generateWhereClause(String columnName, Object value)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void populateContentValues(ContentValues values, String columnName, Object value)
	{	
		short[] data = (short[])value;
		
		if(data == null)
		{
			values.putNull(columnName);
			return;
		}
		
		// Exactly two bytes per element, so array() holds only packed data.
		ByteBuffer buffer = ByteBuffer.allocate(data.length * Short.BYTES);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		for(short s : data)
			buffer.putShort(s);
		
		values.put(columnName, buffer.array());
	}

}
