/*
 * Runtime retention is what lets JsonHelper find the annotation with getAnnotation at run time;
 * value is the JSON key used.
 */
package com.fenlania.helpers;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that JsonHelper writes, under the given name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JsonKey {
    String value();
}
