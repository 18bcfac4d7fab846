/*
 * Loads and stores annotated objects in an SQLiteDatabase, using EntityMapper for SQL, values and
 * row mapping, and an ObjectCache so that a key already loaded or saved here returns the same
 * instance. find checks the cache before querying. query and rawQuery map every cursor row and
 * cache the results. save writes unsaved referenced objects first, stamps date fields, then
 * inserts or updates. loadCollection fills a collection field through its back-reference, and
 * delete removes both the row and the cache entry.
 */
package com.alvovel.sbir.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

/**
 *
 * {@link Persister} permite:
 * Se puede cargar un unico elemento de la base de datos.
 * Se pueden cargar todos los elementos de la base de datos.
 * Se puede cargar un subconjunto que cumpla ciertas condiciones.
 *
 * {@link #save} guarda un objeto y todos sus elementos referenciados.
 */
@SuppressWarnings("unchecked")
public final class Persister {
  private SQLiteDatabase database;
  private ObjectCache cache;
  /**
   * Each Persister built this way gets its own cache, so two on one database do not share
   * instances.
   */
  public Persister(SQLiteDatabase database) {
    this(database, new ObjectCache());
  }

  private Persister(SQLiteDatabase database, ObjectCache cache) {
    com.google.common.base.Preconditions.checkNotNull(database, "database cannot be null");
    com.google.common.base.Preconditions.checkNotNull(cache, "cache cannot be null");
    this.database = database;
    this.cache = cache;
  }

  private <T> List<T> readList(Cursor cursor, Class<T> clazz) {
    List<T> list = EntityMapper.fromCursor(this, cursor, clazz);
    for (T object : list) {
      // Only classes with a key are cached, because ObjectCache.put needs one.
      if (EntityMapper.getPrimaryKeyField(object.getClass()) != null) {
        cache.put(object);
      }
    }
    return list;
  }


  // Metodos publicos
  public final <T> T find(Class<T> clazz, Long primaryKey) {
    com.google.common.base.Preconditions.checkNotNull(primaryKey, "primaryKey cannot be null");

    // A cache hit returns the held instance as is; its fields are not reloaded from the database.
    T object = cache.get(clazz, primaryKey);
    if (object != null) {
      return object;
    }

    List<T> result = query(clazz, EntityMapper.primaryKeyWhereClause(clazz, primaryKey));
    // Two or more rows throw IllegalArgumentException; no rows return null.
    com.google.common.base.Preconditions.checkArgument(result.size() <= 1,
        "more than one %s result found in database for primary key: %s",
        clazz.getSimpleName(), primaryKey);

    return result.isEmpty() ? null : result.get(0);
  }

  public final <T> List<T> query(Class<T> clazz, String whereClause) {
    // A null column list selects every column; the cursor is closed once the rows are read.
    Cursor cursor = database.query(EntityMapper.tableName(clazz), null, whereClause, null, null,
        null, null, null);
    List<T> list = readList(cursor, clazz);
    cursor.close();
    return list;
  }

  public final void createTable(Class clazz) {
    String sql = EntityMapper.createTableSql(clazz);
    database.execSQL(sql);
  }

  public final void save(Object object) {
    // References are saved first so their keys exist when toContentValues writes them.
    for (Field field : EntityMapper.getReferenceFields(object.getClass())) {
      Object value = EntityMapper.getFieldValue(field, object);
      if (value != null && !EntityMapper.isPersisted(value)) {
        save(value);
      }
    }

    // A single Date is used, so on a first insert the created and modified fields hold the same
    // time.
    Date date = new Date();
    Field modifiedDateField = EntityMapper.getModifiedDateField(object.getClass());
    if (modifiedDateField != null) {
      EntityMapper.setFieldValue(modifiedDateField, object, date);
    }

    if (!EntityMapper.isPersisted(object)) {
      Field createdDateField = EntityMapper.getCreatedDateField(object.getClass());
      if (createdDateField != null) {
        EntityMapper.setFieldValue(createdDateField, object, date);
      }
    }

    ContentValues values = new ContentValues();
    EntityMapper.toContentValues(values, object);
    if (EntityMapper.isPersisted(object)) {
      database.update(EntityMapper.tableName(object.getClass()), values,
          EntityMapper.objectWhereClause(object), null);
    } else {
      // insertOrThrow raises SQLException on failure; a new row id such as 7 is then written into
      // the key field.
      long rowId = database.insertOrThrow(EntityMapper.tableName(object.getClass()),null, values);
      if(rowId != -1) {
        EntityMapper.setFieldValue(EntityMapper.getPrimaryKeyField(object.getClass()), object, Long.valueOf(rowId));
      }
    }
    cache.put(object);
  }

  public final void loadCollection(Object object, String fieldName) {
    EntityMapper.assertPersisted(object);
    Field field = EntityMapper.findField(object.getClass(), fieldName);
    Class collectionType = EntityMapper.getCollectionType(field);
    Field reverseField = EntityMapper.findReverseField(field);

    Object value;
    // A reference link is matched by the owner's key; a raw referencedClass column gets the key
    // directly. Either way the field is replaced by a new List.
    if (EntityMapper.isReference(reverseField)) {
      // Search for objects where this field matches the object
      value = query(collectionType, EntityMapper.columnWhereClause(reverseField, object));
    } else {
      // Search for objects where the reverse field's column matches the primary key
      value = query(collectionType, EntityMapper.columnWhereClause(reverseField, EntityMapper
          .getPrimaryKey(object)));
    }
    EntityMapper.setFieldValue(field, object, value);
  }

  public final <T> List<T> rawQuery(Class<T> clazz, String sqlQuery) {
    Cursor cursor = database.rawQuery(sqlQuery, null);
    List<T> list = readList(cursor, clazz);
    cursor.close();
    return list;
  }

  public final void delete(Object object) {
    EntityMapper.assertPersisted(object);
    database.delete(EntityMapper.tableName(object.getClass()), EntityMapper.objectWhereClause(object), null);
    // The object's key field stays set after deletion.
    cache.remove(object);
  }
}
