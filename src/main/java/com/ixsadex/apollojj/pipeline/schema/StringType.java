package com.ixsadex.apollojj.pipeline.schema;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Allowed and default values are Strings. Unset limits are null and so left out of the output;
 * the pattern is a regular expression that a value must contain a match of.
 */
public class StringType extends AnyType<String, StringType> {
  protected String format;
  protected Integer minLength;
  protected Integer maxLength;
  protected String pattern;

  @Override
  protected StringType getThis() {
    return this;
  }

  @Override
  public SchemaTypes getType() {
    return SchemaTypes.String;
  }

  @JsonProperty("format")
  public String getFormat() {
    return format;
  }

  @JsonProperty("minLength")
  public Integer getMinLength() {
    return minLength;
  }

  @JsonProperty("maxLength")
  public Integer getMaxLength() {
    return maxLength;
  }

  @JsonProperty("pattern")
  public String getPattern() {
    return pattern;
  }

  public StringType withFormat(final String format) {
    this.that.format = format;
    return this.that;
  }

  public StringType withMinLength(final Integer minLength) {
    this.that.minLength = minLength;
    return this.that;
  }

  public StringType withMaxLength(final Integer maxLength) {
    this.that.maxLength = maxLength;
    return this.that;
  }

  public StringType withPattern(final String pattern) {
    this.that.pattern = pattern;
    return this.that;
  }

  public static StringType create() {
    return new StringType();
  }
}
