/*
 * Marker annotation with no elements, placed on type declarations and kept at run time so it can
 * be read by reflection.
 */
package com.ixsadex.apollojj.pipeline.stages;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.TYPE)
public @interface Stage
{
}
