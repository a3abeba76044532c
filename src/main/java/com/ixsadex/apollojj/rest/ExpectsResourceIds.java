/*
 * Method annotation, kept at runtime, that carries a list of resource id strings readable by
 * reflection on the annotated method.
 */
package com.ixsadex.apollojj.rest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.METHOD )
public @interface ExpectsResourceIds {
  String[] value();
}
