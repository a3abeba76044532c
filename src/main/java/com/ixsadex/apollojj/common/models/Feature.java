/*
 * Immutable-identity model of a named feature in a collection, built by Jackson through the
 * annotated constructor. Name and collection id are required, params are copied into a map owned
 * by the instance, and the enabled flag is the only field that can change after construction.
 * Equality and hashing cover all four fields.
 */
package com.ixsadex.apollojj.common.models;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class Feature {

  public final String name;
  public final String collectionId;
  /**
   * Always non-null; the constructor copies the caller's entries in, so later changes to the
   * caller's map are not seen here.
   */
  public final Map<String, Object> params = new HashMap<String, Object>();
  public boolean enabled = false;

  @JsonCreator
  public Feature(@JsonProperty("name") String name,
                 @JsonProperty("collectionId") String collectionId,
                 @JsonProperty("params") Map<String,Object> params,
                 @JsonProperty("enabled") boolean enabled) {
    super();

    // Rejects a missing name or collection id with IllegalStateException before any field is set.
    if (name == null) {
      throw new IllegalStateException("Feature name cannot be null");
    }
    this.name = name;

    if (collectionId == null) {
      throw new IllegalStateException("Feature collectionId cannot be null");
    }
    this.collectionId = collectionId;

    // The params argument must be non-null here.
    this.params.putAll(params);

    this.enabled = enabled;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Feature feature = (Feature) o;

    if (enabled != feature.enabled) return false;
    if (!collectionId.equals(feature.collectionId)) return false;
    if (!name.equals(feature.name)) return false;
    if (!params.equals(feature.params)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Combines the same four fields that equals compares, with the usual 31 multiplier, so equal
    // features hash alike.
    int result = name.hashCode();
    result = 31 * result + collectionId.hashCode();
    result = 31 * result + params.hashCode();
    result = 31 * result + (enabled ? 1 : 0);
    return result;
  }

  @Override
  public String toString() {
    return "Feature [name=" + name + ", collectionId=" + collectionId + ", params=" + params + ", enabled=" + enabled +
        "]";
  }

}
