/*
 * Schema node for numbers: bounds, defaults and enum values are Doubles, and the type is Number.
 */
package com.ixsadex.apollojj.pipeline.schema;

public class NumberType extends BaseNumberType<Double, NumberType> {
  @Override
  protected NumberType getThis() {
    return this;
  }

  @Override
  public SchemaTypes getType() {
    return SchemaTypes.Number;
  }

  public static NumberType create() {
    return new NumberType();
  }
}
