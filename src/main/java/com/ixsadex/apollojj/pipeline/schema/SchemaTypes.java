package com.ixsadex.apollojj.pipeline.schema;

import java.util.Locale;

import org.codehaus.jackson.annotate.JsonValue;

/**
 * The JSON Schema types that the schema type classes report from getType. Each one is written as
 * its lower-case name, the spelling JSON Schema uses: Array becomes "array".
 */
public enum SchemaTypes {
  Array,
  Boolean,
  Integer,
  Number,
  Object,
  String;

  @JsonValue
  @Override
  public java.lang.String toString() {
    return name().toLowerCase(Locale.ROOT);
  }
}
