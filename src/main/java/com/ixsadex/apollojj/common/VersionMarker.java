package com.ixsadex.apollojj.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names a component whose package implementation version is reported; retained at runtime so the
 * classpath scan can find it, and only on types.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface VersionMarker {
    String value();
}
