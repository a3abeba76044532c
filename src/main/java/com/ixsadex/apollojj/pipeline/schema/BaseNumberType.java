/*
 * Shared numeric bounds for integer and number schema nodes, typed by T so each bound matches the
 * value type. Setting a bound always sets its exclusive flag as well. The flag getters then check
 * each flag against its bound when Jackson serializes.
 */
package com.ixsadex.apollojj.pipeline.schema;

import org.codehaus.jackson.annotate.JsonProperty;

public abstract class BaseNumberType<T extends Number, B extends BaseNumberType<T, B>> extends AnyType<T, B> {
  protected T maximum;
  protected Boolean exclusiveMaximum;
  protected T minimum;
  protected Boolean exclusiveMinimum;
  protected T multipleOf;


  @JsonProperty("maximum")
  public T getMaximum() {
    return maximum;
  }

  @JsonProperty("exclusiveMaximum")
  public Boolean getExclusiveMaximum() {
    // Fails only when a flag has no bound, e.g. after withMaximum(null, true), which sets the flag
    // but not the bound.
    if (exclusiveMaximum != null && maximum == null) {
      throw new IllegalStateException("Cannot set exclusiveMaximum without setting maximum");
    }

    return exclusiveMaximum;
  }

  @JsonProperty("minimum")
  public T getMinimum() {
    return minimum;
  }

  @JsonProperty("exclusiveMinimum")
  public Boolean getExclusiveMinimum() {
    if (exclusiveMinimum != null && minimum == null) {
      throw new IllegalStateException("Cannot set exclusiveMinimum without setting minimum");
    }

    return exclusiveMinimum;
  }

  @JsonProperty("multipleOf")
  public T getMultipleOf() {
    return multipleOf;
  }

  /**
   * The flag is always written alongside the bound, false included, because it becomes non-null
   * here.
   */
  public B withMaximum(final T maximum, final boolean exclusive) {
    this.that.maximum = maximum;
    this.that.exclusiveMaximum = exclusive;
    return this.that;
  }

  public B withMinimum(final T minimum, final boolean exclusive) {
    this.that.minimum = minimum;
    this.that.exclusiveMinimum = exclusive;
    return this.that;
  }

  /**
   * No check is made against the bounds or for zero.
   */
  public B withMultipleOf(final T multipleOf) {
    this.that.multipleOf = multipleOf;
    return this.that;
  }
}
