/*
 * Base of a fluent builder for schema nodes that Jackson 1.x serializes through the annotated
 * getters. B is the concrete subclass, so each with* method returns that subclass and calls can
 * chain. Class-level NON_NULL inclusion leaves out any getter that returns null, so an empty
 * description, empty enum set or empty hints set is turned into null and is left out. Allowed
 * values and hints keep insertion order and drop duplicates.
 */
package com.ixsadex.apollojj.pipeline.schema;

import java.util.LinkedHashSet;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonPropertyOrder({"type", "title", "description", "enum", "default"})
public abstract class AnyType<T, B extends AnyType<T, B>> {
  protected String title;
  protected String description;
  protected Set<T> allowedValues = new LinkedHashSet<>();
  protected Set<String> hints = new LinkedHashSet<>();
  protected T defaultValue;

  // Called from a field initializer while the AnyType constructor runs, before subclass fields are
  // set, so overrides must just return this.
  protected abstract B getThis();

  // Self reference typed as the concrete subclass, so builder methods can chain
  protected B that = getThis();

  public B withTitle(final String title) {
    this.that.title = title;
    return this.that;
  }

  public B withDescription(final String description) {
    this.that.description = description;
    return this.that;
  }

  public B withDefaultValue(final T defaultValue) {
    this.that.defaultValue = defaultValue;
    return this.that;
  }

  // Adds to earlier values rather than replacing them; e.g. withAllowedValues(1, 2) then
  // withAllowedValues(2, 3) gives enum [1, 2, 3].
  public B withAllowedValues(final T... allowedValues) {
    for (T allowedValue : allowedValues) {
      this.that.allowedValues.add(allowedValue);
    }
    return this.that;
  }

  public B withHints(final String... hints) {
    for (String hint : hints) {
      this.that.hints.add(hint);
    }
    return this.that;
  }

  @JsonProperty("title")
  public String getTitle() {
    return this.that.title;
  }

  @JsonProperty("description")
  public String getDescription() {
    // An empty description is treated like null, so the key is left out.
    if (this.that.description != null && !this.that.description.isEmpty()) {
      return this.that.description;
    }
    return null;
  }

  @JsonProperty("default")
  public T getDefaultValue() {
    return this.that.defaultValue;
  }

  @JsonProperty("enum")
  public Set<T> getAllowedValues() {
    if (this.that.allowedValues.size() > 0) {
      return this.that.allowedValues;
    }
    return null;
  }

  @JsonProperty("hints")
  public Set<String> getHints() {
    if (this.that.hints.size() > 0) {
      return this.that.hints;
    }
    return null;
  }


  // Each concrete subclass returns its fixed type, which is written first by the property order
  // above.
  @JsonProperty("type")
  public abstract SchemaTypes getType();
}
