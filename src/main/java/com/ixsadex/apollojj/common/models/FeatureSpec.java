package com.ixsadex.apollojj.common.models;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The default of a collection feature: its name, its default parameters, and the call that runs
 * when the feature of a collection is enabled or disabled.
 */
public class FeatureSpec {
  public final String name;
  public final Map<String, Object> defaults = new HashMap<String, Object>();
  public final CallParams callback;

  @JsonCreator
  public FeatureSpec(@JsonProperty("name") String name,
                     @JsonProperty("defaults") Map<String, Object> defaults,
                     @JsonProperty("callback") CallParams callback) {
    this.name = name;
    if (defaults != null) {
      this.defaults.putAll(defaults);
    }
    this.callback = callback;
  }
}
