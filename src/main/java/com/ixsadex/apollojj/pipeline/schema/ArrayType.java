/*
 * Builds array schema nodes whose element schema comes from the abstract getItems. The static
 * factories provide it as anonymous subclasses that capture the given item type. They add
 * minItems, maxItems and uniqueItems to AnyType's keywords, and the default value is a Collection
 * of the item's value type. createArrayArray nests arrays; e.g. passing an array of strings gives
 * an array of arrays of strings.
 */
package com.ixsadex.apollojj.pipeline.schema;

import java.util.Collection;

import org.codehaus.jackson.annotate.JsonProperty;

public abstract class ArrayType<T> extends AnyType<Collection<T>, ArrayType<T>> {
  protected Integer minItems;
  protected Integer maxItems;
  protected Boolean uniqueItems;

  /**
   * Jackson writes the returned node under items, so the element schema is nested inside the
   * array's JSON.
   */
  @JsonProperty("items")
  public abstract AnyType<T, ?> getItems();

  @JsonProperty("minItems")
  public Integer getMinItems() {
    return minItems;
  }

  @JsonProperty("maxItems")
  public Integer getMaxItems() {
    return maxItems;
  }

  @JsonProperty("uniqueItems")
  public Boolean getUniqueItems() {
    // Only Boolean.TRUE is written; false and null both return null, so uniqueItems is left out.
    if (this.uniqueItems != null && this.uniqueItems == Boolean.TRUE) {
      return Boolean.TRUE;
    }
    return null;
  }

  /**
   * Passing null clears the bound, so minItems is left out again.
   */
  public ArrayType<T> withMinItems(final Integer minItems) {
    this.that.minItems = minItems;
    return this.that;
  }

  public ArrayType<T> withMaxItems(final Integer maxItems) {
    this.that.maxItems = maxItems;
    return this.that;
  }

  public ArrayType<T> withUniqueItems(final Boolean uniqueItems) {
    this.that.uniqueItems = uniqueItems;
    return this.that;
  }

  @Override
  protected ArrayType<T> getThis() {
    return this;
  }

  @Override
  public SchemaTypes getType() {
    return SchemaTypes.Array;
  }

  public static ArrayType<Long> createIntegerArray(final IntegerType itemType) {
    // Each anonymous subclass inherits getThis and getType from ArrayType, so only getItems
    // differs between the factories.
    return new ArrayType<Long>() {
      @Override
      public IntegerType getItems() {
        return itemType;
      }
    };
  }

  public static ArrayType<Double> createNumberArray(final NumberType itemType) {
    return new ArrayType<Double>() {
      @Override
      public NumberType getItems() {
        return itemType;
      }
    };
  }

  public static ArrayType<String> createStringArray(final StringType itemType) {
    return new ArrayType<String>() {
      @Override
      public StringType getItems() {
        return itemType;
      }
    };
  }

  public static ArrayType<Object> createObjectArray(final ObjectType itemType) {
    return new ArrayType<Object>() {
      @Override
      public ObjectType getItems() {
        return itemType;
      }
    };
  }

  public static ArrayType<Boolean> createBooleanArray(final BooleanType itemType) {
    return new ArrayType<Boolean>() {
      @Override
      public BooleanType getItems() {
        return itemType;
      }
    };
  }

  /**
   * T is the inner array's element type, so createArrayArray(createStringArray(s)) returns
   * ArrayType<Collection<String>>.
   */
  public static <T> ArrayType<Collection<T>> createArrayArray(final ArrayType<T> itemType) {
    return new ArrayType<Collection<T>>() {
      @Override
      public ArrayType<T> getItems() {
        return itemType;
      }
    };
  }
}
