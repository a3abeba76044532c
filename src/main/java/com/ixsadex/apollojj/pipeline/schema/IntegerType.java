/*
 * Schema node for integers: bounds, defaults and enum values are Longs, and the type is Integer.
 */
package com.ixsadex.apollojj.pipeline.schema;

public class IntegerType extends BaseNumberType<Long, IntegerType> {
  @Override
  protected IntegerType getThis() {
    return this;
  }

  @Override
  public SchemaTypes getType() {
    return SchemaTypes.Integer;
  }

  public static IntegerType create() {
    return new IntegerType();
  }
}
