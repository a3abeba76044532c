/*
 * Groups runtime-retained annotations that attach schema metadata to fields and types: titles,
 * descriptions, groups, and constraints for map, enum, array, boolean, number, integer and string
 * fields. Runtime retention makes the values readable by reflection while the program runs.
 * Unspecified counts and lengths default to -1, strings and arrays to empty, multipleOf to 0, and
 * numeric bounds to extreme values of their type.
 */
package com.ixsadex.apollojj.pipeline.schema;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class Annotations {
  @Retention(RetentionPolicy.RUNTIME)
  @Target({ElementType.FIELD})
  public @interface MapProperty {
    // The min and max counts default to -1 independently, so one can be given without the other.
    int minProperties() default -1;

    int maxProperties() default -1;
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target({ElementType.FIELD})
  public @interface EnumProperty {
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target({ElementType.FIELD})
  public @interface ArrayProperty {
    int minItems() default -1;

    int maxItems() default -1;
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target({ElementType.FIELD})
  public @interface BooleanProperty {
    // Unlike StringProperty's default, this one is a primitive, so a boolean field always has a
    // default value, false unless set.
    boolean defaultValue() default false;
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target({ElementType.FIELD})
  public @interface NumberProperty {
    double[] allowedValues() default {};

    // Double.MIN_VALUE is the smallest positive double, not the most negative one, so this default
    // minimum sits just above zero.
    double minimum() default Double.MIN_VALUE;

    boolean exclusiveMinimum() default false;

    double maximum() default Double.MAX_VALUE;

    boolean exclusiveMaximum() default false;

    double multipleOf() default 0;
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target({ElementType.FIELD})
  public @interface IntegerProperty {
    long[] allowedValues() default {};

    // Long.MIN_VALUE and Long.MAX_VALUE together span the whole long range.
    long minimum() default Long.MIN_VALUE;

    boolean exclusiveMinimum() default false;

    long maximum() default Long.MAX_VALUE;

    boolean exclusiveMaximum() default false;

    long multipleOf() default 0;
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target({ElementType.FIELD})
  public @interface StringProperty {
    String[] allowedValues() default {};

    String format() default "";

    int minLength() default -1;

    int maxLength() default -1;

    String pattern() default "";

    String defaultValue() default "";
  }

  @Retention(RetentionPolicy.RUNTIME)
  public @interface SchemaPropertyGroup {
    String label();

    String[] properties();
  }

  @Inherited
  @Retention(RetentionPolicy.RUNTIME)
  @Target({ElementType.TYPE})
  public @interface SchemaPropertyGroups {
    SchemaPropertyGroup[] value();
  }

  @Inherited
  @Retention(RetentionPolicy.RUNTIME)
  @Target({ElementType.FIELD})
  public @interface SchemaProperty {
    String name() default "";

    // title has no default, so every use of SchemaProperty must supply it.
    String title();

    String description() default "";

    String defaultValue() default "";

    String group() default "";

    boolean required() default false;

    String[] hints() default {};
  }

  @Inherited
  @Retention(RetentionPolicy.RUNTIME)
  @Target({ElementType.TYPE})
  public @interface Schema {
    // All three members lack defaults, so each Schema use must give type, title and description.
    String type();

    String title();

    String description();
  }
}
