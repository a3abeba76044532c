/*
 * Describes one validation failure: the field it concerns, the value that failed, a dotted error
 * code and, optionally, the exception behind it. The constants are the codes that go into error.
 * Instances are collected into a ValidationResult, which filters them by field and reads out their
 * codes.
 */
package com.ixsadex.apollojj.pipeline.schema.validation;

import com.google.common.base.Optional;

public class ValidationError
{
  public static final String FIELD_NOT_ALLOWED = "field.not.allowed";

  public static final String VALUE_REQUIRED = "value.required";

  public static final String VALUE_NOT_ALLOWED = "value.not.allowed";

  public static final String VALUE_NOT_STRING = "value.not.string";

  public static final String VALUE_NOT_INTEGER = "value.not.integer";

  public static final String VALUE_NOT_NUMBER = "value.not.number";

  public static final String VALUE_NOT_BOOLEAN = "value.not.boolean";

  public static final String VALUE_NOT_MAP = "value.not.map";

  public static final String VALUE_NOT_ARRAY = "value.not.array";

  public static final String STRING_VALUE_TOO_SHORT = "string.too.short";

  public static final String STRING_VALUE_TOO_LONG = "string.too.long";

  public static final String STRING_VALUE_NOT_MATCH = "string.no.match";

  public static final String INVALID_DATE_VALUE = "invalid.date";

  public static final String INVALID_REGEX_VALUE = "invalid.regex";

  public static final String INVALID_URL_VALUE = "invalid.url";

  public static final String INVALID_URI_VALUE = "invalid.uri";

  public static final String NUMBER_TOO_SMALL = "number.too.small";

  public static final String NUMBER_TOO_LARGE = "number.too.large";

  public static final String NUMBER_NOT_MULTIPLE = "number.not.multiple";

  public static final String ARRAY_TOO_SMALL = "array.too.small";

  public static final String ARRAY_TOO_LARGE = "array.too.large";

  public static final String MAP_TOO_SMALL = "map.too.small";

  public static final String MAP_TOO_LARGE = "map.too.large";

  /**
   * Name of the field the failure is reported against; ValidationResult matches on it with equals.
   */
  public final String field;

  public final Object value;

  /**
   * Error code, normally one of the constants above; getErrorCodesForField returns these strings.
   */
  public final String error;

  public final Optional<Throwable> exception;

  /**
   * Use when no exception caused the failure; exception is then absent rather than null.
   */
  public ValidationError(final String field, final Object value, final String error)
  {
    this.field = field;
    this.value = value;
    this.error = error;
    this.exception = Optional.absent();
  }

  /**
   * Guava's Optional.of rejects null, so e must be non-null; without a throwable, use the
   * three-argument constructor instead.
   */
  public ValidationError(final String field, final Object value, final String error, final Throwable e)
  {
    this.field = field;
    this.value = value;
    this.error = error;
    this.exception = Optional.of(e);
  }

  @Override
  public String toString() {
    return "ValidationError{" +
        "field='" + field + '\'' +
        ", value=" + value +
        ", error='" + error + '\'' +
        ", exception=" + exception +
        '}';
  }
}
