/*
 * Runtime-kept annotation on types that carries one string value, so it can be read by reflection
 * while the program runs.
 */
package com.ixsadex.apollojj.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ServiceName {
    String value();
}
