/*
 * Maps annotated classes to SQLite tables by reflection: it builds CREATE TABLE statements and
 * WHERE clauses, fills ContentValues for writes, and turns cursor rows back into objects.
 * Annotation data is read once per field and per class and kept in static maps that are filled
 * lazily under a lock. Column values pass through TypeHandler adapters keyed by the field's
 * declared Java type. A field whose type declares a primary-key field is treated as a foreign key:
 * it is written as the referenced object's Long key and read back through Persister.find. Column
 * lists come from getColumnFields, which also walks superclasses.
 */
package com.alvovel.sbir.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.alvovel.sbir.database.converters.BlobAdapter;
import com.alvovel.sbir.database.converters.BooleanAdapter;
import com.alvovel.sbir.database.converters.DateAdapter;
import com.alvovel.sbir.database.converters.DoubleAdapter;
import com.alvovel.sbir.database.converters.FloatAdapter;
import com.alvovel.sbir.database.converters.FloatArrayAdapter;
import com.alvovel.sbir.database.converters.IntArrayAdapter;
import com.alvovel.sbir.database.converters.IntegerAdapter;
import com.alvovel.sbir.database.converters.LongAdapter;
import com.alvovel.sbir.database.converters.NullableIntegerAdapter;
import com.alvovel.sbir.database.converters.NullableLongAdapter;
import com.alvovel.sbir.database.converters.ShortArrayAdapter;
import com.alvovel.sbir.database.converters.StringAdapter;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EntityMapper {
    /**
     * Field.equals compares declaring class, name and type, so separate Field objects for one
     * field share an entry; entries are never removed.
     */
    private static final Map<Field, FieldInfo> fieldInfos = new HashMap<Field, FieldInfo>();
    private static final Map<Class, TableInfo> tableInfos = new HashMap<Class, TableInfo>();
    /**
     * Keyed by exact declared type, so Long and long resolve to different handlers; a field type
     * missing here is accepted only if it is a reference.
     */
    private static final Map<Class, TypeHandler> adapters = new HashMap<Class, TypeHandler>();
    /**
     * FieldInfo stores reflection data so that the field does not need to be
     * repeatedly interrogated.
     */
    private static final class FieldInfo {
        String columnName;
        /**
         * When false, every other flag keeps its Java default (false or null), so callers check
         * this before reading them.
         */
        boolean isColumn;
        boolean primaryKey;
        /**
         * Holds Object.class when the annotation leaves it unset, and null for fields without
         * Column.
         */
        Class referencedClass;
        boolean cascadeDelete;
        boolean nullable;
        boolean unique;
        boolean createdDate;
        boolean modifiedDate;
        boolean hasCollection;
        String collectionFieldName;

        private FieldInfo(Field field) {
            columnName = field.getName();

            isColumn = field.isAnnotationPresent(Column.class);
            if (isColumn) {
                Column columnAnno = field.getAnnotation(Column.class);
                // An empty name means the Java field name is kept as the column name.
                if (!columnAnno.name().isEmpty()) {
                    columnName = columnAnno.name();
                }
                primaryKey = columnAnno.primaryKey();
                referencedClass = columnAnno.referencedClass();
                cascadeDelete = columnAnno.cascadeDelete();
                nullable = columnAnno.nullable();
                unique = columnAnno.unique();
                createdDate = columnAnno.createdDate();
                modifiedDate = columnAnno.modifiedDate();
            }

            // Read independently of Column, so a collection field needs no Column annotation.
            hasCollection = field.isAnnotationPresent(Collection2.class);
            if (hasCollection) {
                collectionFieldName = field.getAnnotation(Collection2.class).fieldName();
            }
        }
    }

    /**
     * Stores reflection data so that class does not need to be repeatedly
     * interrogated.
     */
    private static final class TableInfo {
        String tableName;
        boolean isTable;

        public TableInfo(Class clazz) {
            // Used unless a Table annotation supplies a non-empty name.
            tableName = clazz.getSimpleName();

            isTable = clazz.isAnnotationPresent(Table.class);
            if (isTable) {
                Table table = (Table) clazz.getAnnotation(Table.class);
                if (!table.name().isEmpty()) {
                    tableName = table.name();
                }
            }
        }

    }

    static {
        // Boxed Long and Integer get nullable handlers and the primitives get non-nullable ones;
        // this list fixes which field types getColumnFields accepts.
        registerAdapter(Long.class, new NullableLongAdapter());
        registerAdapter(long.class, new LongAdapter());
        registerAdapter(Integer.class, new NullableIntegerAdapter());
        registerAdapter(int.class, new IntegerAdapter());
        registerAdapter(float.class, new FloatAdapter());
        registerAdapter(double.class, new DoubleAdapter());
        registerAdapter(boolean.class, new BooleanAdapter());
        registerAdapter(String.class, new StringAdapter());
        registerAdapter(Date.class, new DateAdapter());
        registerAdapter(byte[].class, new BlobAdapter());
        registerAdapter(float[].class, new FloatArrayAdapter());
        registerAdapter(int[].class, new IntArrayAdapter());
        registerAdapter(short[].class, new ShortArrayAdapter());
    }
    /** Register a TypeHandler so that it can be a valid field type */
    public static <T> void registerAdapter(Class<T> clazz, TypeHandler<T> type) {
        // A later registration for the same class replaces the earlier one, built-ins included.
        adapters.put(clazz, type);
    }

    /** Create TABLE sql query for given class. */
    public static String createTableSql(Class clazz) {
        String tableName = tableName(clazz);
        StringBuilder columnSql = new StringBuilder();
        // Columns come primary key first, then by case-insensitive name, so the SQL column order
        // is stable.
        for (Field field : getColumnFields(clazz)) {
            if (columnSql.length() > 0) {
                columnSql.append(", ");
            }

            StringBuilder builder = new StringBuilder();
            builder.append(columnName(field));

            // Key columns get only this clause; in SQLite an INTEGER PRIMARY KEY column is the
            // rowid, so inserts assign it.
            if (isPrimaryKey(field)) {
                builder.append(" INTEGER PRIMARY KEY");
            } else {
                assertColumnAnnotation(field);
                if (!getFieldInfo(field).nullable) {
                    builder.append(" NOT NULL");
                }

                assertColumnAnnotation(field);
                if (getFieldInfo(field).unique) {
                    builder.append(" UNIQUE");
                }

                // Non-null either when the field's type is an entity with a key or when
                // Column.referencedClass names one.
                Class referencedClass = getReferencedClass(field);
                if (referencedClass != null) {
                    // Throws NullPointerException if the target class has no primary key.
                    assertPrimaryKey(referencedClass);
                    // Non-key columns are declared without a type, which SQLite accepts; for a
                    // field owner of an entity stored as table User with key column id this
                    // appends " REFERENCES User(id)".
                    builder.append(String.format(" REFERENCES %1$s(%2$s)",
                            tableName(referencedClass),
                            columnName(getPrimaryKeyField(referencedClass))));

                    assertColumnAnnotation(field);
                    if (getFieldInfo(field).cascadeDelete) {
                        builder.append(" ON DELETE CASCADE");
                    }
                }
            }
            columnSql.append(builder.toString());
        }

        // Throws IllegalArgumentException for a class with no Column fields; otherwise yields e.g.
        // "CREATE TABLE Note(id INTEGER PRIMARY KEY, body NOT NULL);".
        com.google.common.base.Preconditions.checkArgument(columnSql.length() > 0, "%s contains no columns", clazz.getSimpleName());

        return String.format("CREATE TABLE %1$s(%2$s);", tableName, columnSql.toString());
    }

    /**
     * Throws NullPointerException when the class has no key field or the key is null; the clause
     * comes from the Long handler.
     */
    public static String primaryKeyWhereClause(Class clazz, Long primaryKey) {
        assertPrimaryKey(clazz);
        com.google.common.base.Preconditions.checkNotNull(primaryKey, "primaryKey cannot be null");
        return columnWhereClause(getPrimaryKeyField(clazz), primaryKey);
    }

    /**
     * The field is looked up by Java name through the superclass chain; a reference value is
     * converted to its key by columnWhereClause.
     */
    public static String fieldWhereClause(Class clazz, String fieldName, Object value) {
        Field field = findField(clazz, fieldName);
        return columnWhereClause(field, value);
    }

    /**
     * Uses the object's current key, so an unsaved object fails the null check.
     */
    public static String objectWhereClause(Object object) {
        return primaryKeyWhereClause(object.getClass(), getPrimaryKey(object));
    }

    /**
     * Reads from the cursor's current position to the end and leaves the cursor open; each row
     * yields a new instance.
     */
    public static <T> List<T> fromCursor(Persister persister, Cursor cursor, Class<T> clazz) {
        List<T> objects = new ArrayList<T>();
        while (cursor.moveToNext()) {
            objects.add(readObject(persister, cursor, clazz));
        }
        return objects;
    }

    public static String tableName(Class clazz) {
        assertTableAnnotation(clazz);
        return getTableInfo(clazz).tableName;
    }

    /**
     * Throws NullPointerException for a class without a primary key, via getPrimaryKey.
     */
    public static boolean isPersisted(Object object) {
        return getPrimaryKey(object) != null;
    }

    /**
     * Opens up private fields first and wraps IllegalAccessException in an unchecked
     * RuntimeException.
     */
    protected static void setFieldValue(Field field, Object object, Object value) {
        try {
            makeAccessible(field);
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Rejects with IllegalArgumentException a key field that is not a boxed Long, e.g. a primitive
     * long id.
     */
    protected static boolean isPrimaryKey(Field field) {
        assertColumnAnnotation(field);
        if (getFieldInfo(field).primaryKey) {
            com.google.common.base.Preconditions.checkArgument(Long.class.equals(field.getType()),
                    "primary key must be a Long", field);
            return true;
        }
        return false;
    }

    /**
     * Returns the first key field in getColumnFields order, or null when the class has none.
     */
    protected static Field getPrimaryKeyField(Class clazz) {
        for (Field field : getColumnFields(clazz)) {
            if (isPrimaryKey(field)) {
                return field;
            }
        }
        return null;
    }

    protected static String columnName(Field field) {
        assertColumnAnnotation(field);
        return getFieldInfo(field).columnName;
    }

    /**
     * A reference is matched by the referenced object's Long key; a null reference passes null to
     * the Long handler, and an unsaved one throws IllegalStateException.
     */
    protected static String columnWhereClause(Field field, Object value) {
        assertColumnAnnotation(field);
        assertSupportedType(field);
        String columnName = columnName(field);
        TypeHandler typeHandler;
        if (isReference(field)) {
            if (value == null) {
                typeHandler = adapters.get(Long.class);
            } else {
                assertPersisted(value);
                value = getPrimaryKey(value);
                typeHandler = adapters.get(Long.class);
            }
        } else {
            typeHandler = adapters.get(field.getType());
        }
        return typeHandler.generateWhereClause(columnName, value);
    }

    /**
     * Checks declared fields class by class up the hierarchy and throws RuntimeException wrapping
     * the last NoSuchFieldException once the top is passed.
     */
    protected static Field findField(Class clazz, String fieldName) {
        while (true) {
            try {
                return clazz.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                clazz = clazz.getSuperclass();
                if (clazz == null) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * References are written as their key or SQL NULL, and the key column is left out, so an
     * insert lets SQLite assign it and an update never changes it.
     */
    protected static void toContentValues(ContentValues values, Object object) {
        for (Field field : getColumnFields(object.getClass())) {
            String columnName = columnName(field);
            if (isReference(field)) {
                Object reference = getFieldValue(field, object);
                if (reference == null) {
                    values.putNull(columnName);
                } else {
                    // Throws IllegalStateException for an unsaved reference; Persister.save saves
                    // references before this call.
                    assertPersisted(reference);

                    values.put(columnName, getPrimaryKey(reference));
                }
            } else {
                // The primary key is left out of the content values.
                if (!isPrimaryKey(field)) {
                    TypeHandler typeHandler = adapters.get(field.getType());
                    typeHandler.populateContentValues(values, columnName, getFieldValue(field, object));
                }
            }
        }
    }

    /**
     * Needs a no-argument constructor; a column absent from the cursor is skipped, leaving the
     * constructor's value in the field.
     */
    private static <T> T readObject(Persister populator, Cursor cursor, Class<T> clazz) {
        T object = instantiate(clazz);
        for (Field field : getColumnFields(clazz)) {
            // Cursor.getColumnIndex returns -1 for a column the cursor lacks.
            int columnIndex = cursor.getColumnIndex(columnName(field));
            if (columnIndex != -1) {
                Object value;
                if (isReference(field)) {
                    switch (cursor.getType(columnIndex)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            Long key = Long.valueOf(cursor.getLong(columnIndex));
                            // Resolved through the Persister, so the referenced object may come
                            // from its cache or from a further query; a missing row sets the field
                            // to null.
                            value = populator.find(field.getType(), key);
                            break;
                        case Cursor.FIELD_TYPE_NULL:
                            // Skips setFieldValue, so a NULL foreign key leaves the field as the
                            // constructor set it.
                            continue;
                        default:
                            // Any stored type other than INTEGER or NULL is rejected with
                            // IllegalStateException.
                            throw new IllegalStateException("foreign key column data was not INTEGER type");
                    }
                } else {
                    TypeHandler typeHandler = adapters.get(field.getType());
                    value = typeHandler.fromCursor(cursor, columnIndex);
                }
                setFieldValue(field, object, value);
            }
        }
        return object;
    }

    /**
     * Returns the first column flagged createdDate, or null; a flagged field that is not a Date
     * raises IllegalArgumentException.
     */
    protected static Field getCreatedDateField(Class clazz) {
        for (Field field : getColumnFields(clazz)) {
            assertColumnAnnotation(field);
            boolean isCreatedDate =getFieldInfo(field).createdDate;
            if (isCreatedDate) {
                com.google.common.base.Preconditions.checkArgument(Date.class.equals(field.getType()),
                        "creation date field must be a Date", field);
            }
            if (isCreatedDate) {
                return field;
            }
        }
        return null;
    }

    /**
     * Works like getCreatedDateField, but for the modifiedDate flag.
     */
    protected static Field getModifiedDateField(Class clazz) {
        for (Field field : getColumnFields(clazz)) {
            assertColumnAnnotation(field);
            boolean isModifiedDate = getFieldInfo(field).modifiedDate;
            if (isModifiedDate) {
                com.google.common.base.Preconditions.checkArgument(Date.class.equals(field.getType()),
                        "modified date field must be a Date", field);
            }
            if (isModifiedDate) {
                return field;
            }
        }
        return null;
    }

    protected static Object getFieldValue(Field field, Object object) {
        try {
            makeAccessible(field);
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Throws IllegalStateException when the key is null.
     */
    protected static void assertPersisted(Object object) {
        com.google.common.base.Preconditions.checkState(isPersisted(object), "object is not persisted");
    }

    /**
     * True when the field's type or any of that type's superclasses declares a field flagged as
     * primary key; for a String field the scan finds none and returns false. Each scanned field
     * also gets a FieldInfo cache entry.
     */
    protected static boolean isReference(Field field) {
        assertColumnAnnotation(field);
        for (Class clazz = field.getType(); clazz != null; clazz = clazz.getSuperclass()) {
            for (Field f : clazz.getDeclaredFields()) {
                // Reads the flag directly, without the Long type check in isPrimaryKey.
                if (getFieldInfo(f).primaryKey) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Throws NullPointerException if the class has no key field; returns null before the object is
     * first saved.
     */
    public static Long getPrimaryKey(Object object) {
        assertPrimaryKey(object.getClass());
        return (Long) getFieldValue(getPrimaryKeyField(object.getClass()), object);
    }

    /**
     * For a collection field on an owner, returns the element field that links back: the
     * Collection2 name if present, otherwise the first element column whose referenced class is
     * exactly the owner's declaring class. Example: Author.books of List<Book> with Book.author of
     * type Author gives Book.author.
     */
    protected static Field findReverseField(Field field) {
        Class collectionType = getCollectionType(field);

        Field otherField;
        if (getFieldInfo(field).hasCollection) {
            otherField = findField(collectionType, getFieldInfo(field).collectionFieldName);
        } else {
            Class declaredClass = field.getDeclaringClass();
            otherField = null;
            for (Field f : getColumnFields(collectionType)) {
                // The identity test needs the exact class, so a reference typed as a superclass or
                // subclass of the owner does not match.
                if (getReferencedClass(f) == declaredClass) {
                    otherField = f;
                    break;
                }
            }
        }
        // Throws IllegalArgumentException when no link field was found.
        com.google.common.base.Preconditions.checkArgument(otherField != null,
                "could not determine foreign key relationship for %s, consider using @Collection",
                collectionType.getSimpleName());
        return otherField;
    }

    /**
     * Keeps the getColumnFields order, so the key-first, name-sorted order carries over.
     */
    protected static List<Field> getReferenceFields(Class clazz) {
        List<Field> referenceFields = new ArrayList<Field>();
        for (Field field : getColumnFields(clazz)) {
            if (isReference(field)) {
                referenceFields.add(field);
            }
        }

        return referenceFields;
    }

    private static void assertColumnAnnotation(Field field) {
        com.google.common.base.Preconditions.checkArgument(getFieldInfo(field).isColumn,
                "%s is missing the Column annotation", field.getName());
    }

    /**
     * Throws NullPointerException rather than IllegalArgumentException when no key field exists.
     */
    private static void assertPrimaryKey(Class clazz) {
        Field primaryKeyField = getPrimaryKeyField(clazz);
        String className = clazz.getSimpleName();
        if (primaryKeyField == null) {
            throw new NullPointerException(com.google.common.base.Strings.lenientFormat(
                    "%s does not have a primary key field", className));
        }
    }

    /**
     * The field must be a Collection; the first generic type argument is taken as the element
     * class and must carry Table. A raw collection type fails the ParameterizedType cast with
     * ClassCastException.
     */
    protected static Class getCollectionType(Field field) {
        if (!Collection.class.isAssignableFrom(field.getType())) {
            throw new IllegalArgumentException(com.google.common.base.Strings.lenientFormat(
                    "%s is not a collection", field));
        }

        ParameterizedType type = (ParameterizedType) field.getGenericType();
        Class collectionType = (Class) type.getActualTypeArguments()[0];
        assertTableAnnotation(collectionType);
        return collectionType;
    }

    private static void assertSupportedType(Field field) {
        // The isReference fallback lets entity-typed fields through without a registered handler.
        com.google.common.base.Preconditions.checkArgument(adapters.containsKey(field.getType()) || isReference(field),
                "%s type is not supported", field);
    }

    /**
     * Returns the field's own type for a reference, else the annotation's referencedClass if it
     * has a key, else null.
     */
    private static Class getReferencedClass(Field field) {
        assertColumnAnnotation(field);
        if (isReference(field)) {
            return field.getType();
        }
        Class annoReferencedClass = getFieldInfo(field).referencedClass;
        // Object.class is the annotation default and means no reference was declared.
        if (!Object.class.equals(annoReferencedClass)) {
            com.google.common.base.Preconditions.checkArgument(getPrimaryKeyField(annoReferencedClass) != null,
                    "referenced class must define a primary key", field);
            return annoReferencedClass;
        }
        return null;
    }

    private static void assertTableAnnotation(Class clazz) {
        com.google.common.base.Preconditions.checkArgument(getTableInfo(clazz).isTable,
                "%s is missing the Table annotation", clazz.getSimpleName());
    }

    private static void makeAccessible(Field field) {
        if (!field.isAccessible()) {
            field.setAccessible(true);
        }
    }

    /**
     * Class.newInstance needs an accessible no-argument constructor; anything thrown, constructor
     * exceptions included, is wrapped in RuntimeException.
     */
    private static <T> T instantiate(Class<T> clazz) {
        try {
            return clazz.newInstance();
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds each FieldInfo once; the lock is held while it is built, so concurrent callers wait
     * rather than build it twice.
     */
    private static FieldInfo getFieldInfo(Field field) {
        synchronized (fieldInfos) {
            FieldInfo info = fieldInfos.get(field);
            if (info == null) {
                info = new FieldInfo(field);
                fieldInfos.put(field, info);
            }
            return info;
        }
    }

    /**
     * Builds each TableInfo once per class under the map's lock.
     */
    private static TableInfo getTableInfo(Class clazz) {
        synchronized (tableInfos) {
            TableInfo info = tableInfos.get(clazz);
            if (info == null) {
                info = new TableInfo(clazz);
                tableInfos.put(clazz, info);
            }
            return info;
        }
    }

    /** List all columns belonging to the class sorted with the primary key first. */
    private static List<Field> getColumnFields(Class clazz) {
        // Collects this class's Column fields, rejecting unsupported types with
        // IllegalArgumentException, then appends those of every superclass.
        List<Field> fields = new ArrayList<Field>();
        for (Field field : clazz.getDeclaredFields()) {
            if (getFieldInfo(field).isColumn) {
                assertSupportedType(field);
                fields.add(field);
            }
        }

        Class superclass = clazz.getSuperclass();
        if (superclass != null) {
            // Recursion stops at Object, whose superclass is null; each level sorts its own list,
            // and this level's sort then reorders the merged list.
            fields.addAll(getColumnFields(superclass));
        }

        // Sort by priKey, then name
        Collections.sort(fields, new Comparator<Field>() {
            @Override
            public int compare(Field lhs, Field rhs) {
                // The key check runs before the names are compared; e.g. Name, id (key) and age
                // sort as id, age, Name.
                if (isPrimaryKey(lhs)) {
                    return -1;
                }
                if (isPrimaryKey(rhs)) {
                    return 1;
                }
                // Lower-casing makes the order case-insensitive; equal names compare as 0.
                return columnName(lhs).toLowerCase()
                        .compareTo(columnName(rhs).toLowerCase());
            }
        });

        return fields;
    }


}
