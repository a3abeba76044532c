package com.ixsadex.apollojj.rest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a resource method whose effect or answer depends on the state of every instance of the
 * service. With collectAll the request is sent to all registered instances and their answers are
 * combined.
 */
@Documented
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.METHOD )
public @interface Stateful {
  boolean collectAll() default false;
}
