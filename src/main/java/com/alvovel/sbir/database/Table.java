package com.alvovel.sbir.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * EntityMapper.tableName reads this by reflection, so runtime retention is required.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
  /**
   * Name of the table in the SQLite database.
   *
   * The default is the simple Java name of the object. For example,
   * java.net.URL would be "URL".
   */
  String name() default "";
}
