package com.ixsadex.apollojj.common.models;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A named usage metric: a GAUGE is a current reading, a RATE a running count that readers turn
 * into a per-interval delta. The value is usually a Number, but may be any JSON value.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MetricValue {
  public static enum Type {
    GAUGE,
    RATE
  }

  private final String name;
  private final Type type;
  private Object value;

  @JsonCreator
  public MetricValue(@JsonProperty("name") String name,
                     @JsonProperty("type") Type type,
                     @JsonProperty("value") Object value) {
    this.name = name;
    this.type = type;
    this.value = value;
  }

  public static MetricValue gauge(String name, Object value) {
    return new MetricValue(name, Type.GAUGE, value);
  }

  public static MetricValue rate(String name, Object value) {
    return new MetricValue(name, Type.RATE, value);
  }

  public String getName() {
    return name;
  }

  public Type getType() {
    return type;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  @Override
  public String toString() {
    return "MetricValue{name='" + name + "', type=" + type + ", value=" + value + "}";
  }
}
