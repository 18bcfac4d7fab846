/*
 * Converts values of one Java type to and from ContentValues, cursor columns and WHERE clauses.
 */
package com.alvovel.sbir.database;

import android.content.ContentValues;
import android.database.Cursor;

public interface TypeHandler<T> {
  void populateContentValues(ContentValues values, String columnName, T source);
  T fromCursor(Cursor cursor, int columnIndex);
  String generateWhereClause(String columnName, T value);
}
