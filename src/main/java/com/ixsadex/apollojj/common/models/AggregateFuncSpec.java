/*
 * Describes one aggregation function: which operation to run, which fields it reads, which field
 * it writes, and extra parameters. Jackson builds it through the annotated constructor. That
 * constructor maps the type name to an enum constant via typeOf and copies params into a new map,
 * turning null into an empty one.
 */
package com.ixsadex.apollojj.common.models;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AggregateFuncSpec {

  public enum Type {
    sum, sumOfLogs, sumOfSquares, count, geoMean, mean, min, max, cat, ucat, variance, stddev, script, expr, decay_sum,
    delete, collect, ucollect, noop, quantiles, histogram, skewness, kurtosis, covariance, correlation, topk,
    cardinality, when, unless, sigmoid, split, replace, sessionize, copy
  }

  public Type type;
  public List<String> sourceFields;
  public String targetField;
  public Map<String, Object> params;

  @JsonCreator
  public AggregateFuncSpec(@JsonProperty("type") String type, @JsonProperty("sourceFields") List<String> sourceFields,
                           @JsonProperty("targetField") String targetField,
                           @JsonProperty("params") Map<String, Object> params) {
    // Unrecognized names become noop rather than failing. "sum" gives sum, while "Sum" or null
    // gives noop, because valueOf is case-sensitive.
    this.type = typeOf(type);
    this.sourceFields = sourceFields;
    this.targetField = targetField;
    this.params = new HashMap<>();
    if (params != null)
      this.params.putAll(params);
  }

  @JsonIgnore
  public AggregateFuncSpec(String type, List<String> sourceFields, String targetField) {
    this(type, sourceFields, targetField, null);
  }

  public static Type typeOf(String type) {
    try {
      // Catches the IllegalArgumentException for unknown names and the NullPointerException for
      // null.
      return Type.valueOf(type);
    } catch (Exception e) {
      return Type.noop;
    }
  }

  @Override
  public String toString() {
    return "AggregateFuncSpec [type=" + type + ", sourceFields=" + sourceFields + ", targetField=" + targetField
      + ", params=" + params + "]";
  }
}
