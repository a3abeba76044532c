/*
 * Holds a typed span with start and end offsets and a string feature map, built by Jackson through
 * the annotated constructor. Equality and the hash code cover type, start, end and features.
 */
package com.ixsadex.apollojj.common.pipeline;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A typed span of a field's value, from start to end, with optional features.
 */
public class Annotation {
  private String type;
  private long start;
  private long end;
  /**
   * Starts empty and is never replaced, so features is never null; the Jackson constructor and
   * addFeatures only merge into it.
   */
  private Map<String,String> features = new HashMap<String,String>();

  public Annotation() {}

  @JsonCreator
  public Annotation(@JsonProperty("type") String type, @JsonProperty("start") long start,
                    @JsonProperty("end") long end, @JsonProperty("features") Map<String,String> features) {
    this.type = type;
    this.start = start;
    this.end = end;
    addFeatures(features);
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public long getStart() {
    return start;
  }

  public void setStart(long start) {
    this.start = start;
  }

  public long getEnd() {
    return end;
  }

  public void setEnd(long end) {
    this.end = end;
  }

  /**
   * Returns the live map, so changes made by callers alter this annotation and its hash code.
   */
  public Map<String,String> getFeatures() {
    return features;
  }

  public void addFeatures(Map<String,String> features) {
    if (features != null) {
      // A given entry overwrites one already present under the same key; a null argument adds
      // nothing.
      this.features.putAll(features);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Annotation)) {
      return false;
    }
    Annotation other = (Annotation) o;
    return start == other.start && end == other.end && features.equals(other.features)
        && (type == null ? other.type == null : type.equals(other.type));
  }

  @Override
  public int hashCode() {
    int result = type != null ? type.hashCode() : 0;
    // Folds the 64-bit start into an int by XORing its high and low halves, as Long.hashCode does.
    result = 31 * result + (int) (start ^ (start >>> 32));
    result = 31 * result + (int) (end ^ (end >>> 32));
    return 31 * result + features.hashCode();
  }

  @Override
  public String toString() {
    return "Annotation{" + type + " " + start + "-" + end + " " + features + "}";
  }
}
