package com.alvovel.sbir.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Read by reflection, so it must be retained at runtime. Fields without this annotation are not
 * columns: getColumnFields skips them and they are never read or written.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
  /**
   * Name of the column in the table.
   *
   * The default is to use the object's field name for the column name.
   */
  String name() default "";

  /**
   * Identifies this field as the primary key. The field must be a Long. The
   * value of the primary key field of a Java object is used as the row ID of
   * data of the table.
   *
   * If a primary key is not defined, a row ID will not be stored to the Java
   * object and thus not be retrievable.
   *
   * The default is to not use this column as the primary key.
   */
  boolean primaryKey() default false;

  /**
   * Define a foreign key reference to the class.
   *
   * The default is to not use this column as a foreign key reference and just
   * store it raw. If no primary key is defined on this class, then it is not a
   * valid option.
   */
  Class referencedClass() default Object.class;

  /**
   * Flag whether to cascade delete foreign key references.
   *
   * The default is to not cascade deletes.
   */
  boolean cascadeDelete() default false;

  /**
   * Set to false to disallow nulls in this column in the database.
   *
   * The default is to allow nulls.
   */
  boolean nullable() default true;

  /**
   * Set to enforce uniqueness for the rows in the database.
   *
   * The default is to not enforce uniqueness.
   */
  boolean unique() default false;

  /**
   * Set to mark the Date field to be set to the time that the record is first
   * inserted.
   *
   * The default is to not track the value of the field.
   */
  boolean createdDate() default false;

  /**
   * Set to mark the Date field to be set to the time that the record is last
   * updated.
   *
   * The default is to not track the value of the field.
   */
  boolean modifiedDate() default false;
}
