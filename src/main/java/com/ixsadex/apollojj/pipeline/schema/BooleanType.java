/*
 * Schema node for booleans; e.g. BooleanType.create().withDefaultValue(true) gives type Boolean
 * with default true.
 */
package com.ixsadex.apollojj.pipeline.schema;

public class BooleanType extends AnyType<Boolean, BooleanType> {
  @Override
  protected BooleanType getThis() {
    return this;
  }

  @Override
  public SchemaTypes getType() {
    return SchemaTypes.Boolean;
  }

  public static BooleanType create() {
    return new BooleanType();
  }
}
