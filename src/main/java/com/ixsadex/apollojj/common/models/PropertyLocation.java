package com.ixsadex.apollojj.common.models;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The value a configuration property has in one configuration source, and the name of that source.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PropertyLocation {
  private final Object value;
  private final String location;

  @JsonCreator
  public PropertyLocation(@JsonProperty("value") Object value, @JsonProperty("location") String location) {
    this.value = value;
    this.location = location;
  }

  public Object getValue() {
    return value;
  }

  public String getLocation() {
    return location;
  }
}
