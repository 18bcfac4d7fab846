/*
 * Packs a float array into a little-endian blob of four bytes per element and unpacks it again,
 * keeping a null array as SQL NULL. Reading and writing must use the same byte order and element
 * size.
 */
package com.alvovel.sbir.database.converters;

import android.content.ContentValues;
import android.database.Cursor;

import com.alvovel.sbir.database.TypeHandler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class FloatArrayAdapter implements TypeHandler
{

	@Override
	public Object fromCursor(Cursor cursor, int columnIndex)
	{
		byte[] data = cursor.getBlob(columnIndex);
		
		if(data == null)
			return null;
		
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		// Element count is bytes / 4 with integer division, so a 10-byte blob yields 2 floats and
		// the trailing bytes are ignored.
		float[] value = new float[buffer.capacity() / Float.BYTES];
		for(int i = 0; i < value.length; i++)
			value[i] = buffer.getFloat();
		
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
		float[] data = (float[])value;
		
		if(data == null)
		{
			values.putNull(columnName);
			return;
		}
		
		ByteBuffer buffer = ByteBuffer.allocate(data.length * Float.BYTES);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		for(float f : data)
			buffer.putFloat(f);
		
		values.put(columnName, buffer.array());
	}

}
