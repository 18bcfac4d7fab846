/*
 * Marks a collection field with the name of the element-class field that points back to the owning
 * object.
 */
package com.alvovel.sbir.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Collection2 {
  public String fieldName();
}
