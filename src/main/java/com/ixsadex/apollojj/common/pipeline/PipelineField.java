/*
 * Holds one named value of a pipeline document with string metadata and an ordered annotation
 * list. Every constructor goes through the Jackson one, whose setters turn null into an empty map
 * or list and copy anything given. Equality and the hash code cover all four parts.
 */
package com.ixsadex.apollojj.common.pipeline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One named value of a pipeline document, with string metadata and a mutable list of
 * annotations.
 */
public class PipelineField {
  private String name;
  private Object value;
  private Map<String,String> metadata = new HashMap<String,String>();
  private List<Annotation> annotations = new ArrayList<Annotation>();

  public PipelineField() {}

  /**
   * Delegates with null metadata, which setMetadata turns into an empty map.
   */
  public PipelineField(String name, Object value, List<Annotation> annotations) {
    this(name, value, null, annotations);
  }

  /**
   * The metadata is given as key, value pairs, e.g. ("creator", "field-mapping").
   */
  public PipelineField(String name, Object value, String... meta) {
    // Starts with empty metadata and annotations; the key, value pairs are put in afterwards.
    this(name, value, null, null);
    // Stops while a full pair remains, so a trailing key without a value is dropped, e.g. ("a",
    // "1", "b") stores only a=1.
    for (int i = 0; i + 1 < meta.length; i += 2) {
      metadata.put(meta[i], meta[i + 1]);
    }
  }

  @JsonCreator
  public PipelineField(@JsonProperty("name") String name, @JsonProperty("value") Object value,
                       @JsonProperty("metadata") Map<String,String> metadata,
                       @JsonProperty("annotations") List<Annotation> annotations) {
    this.name = name;
    this.value = value;
    setMetadata(metadata);
    setAnnotations(annotations);
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  public Map<String,String> getMetadata() {
    return metadata;
  }

  public void setMetadata(Map<String,String> metadata) {
    // Stores a copy, so later changes to the caller's map do not reach this field.
    this.metadata = metadata == null ? new HashMap<String,String>() : new HashMap<String,String>(metadata);
  }

  /**
   * Returns the live list, so additions through it or through addAnnotation alter this field's
   * equality and hash code.
   */
  public List<Annotation> getAnnotations() {
    return annotations;
  }

  public void setAnnotations(List<Annotation> annotations) {
    this.annotations = annotations == null ? new ArrayList<Annotation>() : new ArrayList<Annotation>(annotations);
  }

  public void addAnnotation(Annotation annotation) {
    annotations.add(annotation);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof PipelineField)) {
      return false;
    }
    PipelineField other = (PipelineField) o;
    // Annotations compare as lists, so the same annotations in another order make the fields
    // unequal.
    return (name == null ? other.name == null : name.equals(other.name))
        && (value == null ? other.value == null : value.equals(other.value))
        && metadata.equals(other.metadata) && annotations.equals(other.annotations);
  }

  @Override
  public int hashCode() {
    int result = name != null ? name.hashCode() : 0;
    result = 31 * result + (value != null ? value.hashCode() : 0);
    result = 31 * result + metadata.hashCode();
    return 31 * result + annotations.hashCode();
  }

  @Override
  public String toString() {
    return "PipelineField{" + name + "=" + value + ", metadata=" + metadata + ", annotations=" + annotations + "}";
  }
}
