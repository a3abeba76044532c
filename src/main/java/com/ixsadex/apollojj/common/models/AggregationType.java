/*
 * Holds the configuration of one aggregation job: grouping fields, signal types, query, sort and
 * time range, output and rollup targets, three boolean switches, a list of AggregateFuncSpec
 * entries and free-form params. Instances come either from JSON through the annotated constructor
 * or from the nested builder, whose build method calls that same constructor. That constructor is
 * therefore the one place where defaults and copying are applied, and both paths end up with
 * non-null collections. The fields stay public and mutable after construction.
 */
package com.ixsadex.apollojj.common.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DefaultValue;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AggregationType {

  public String id;
  public List<String> groupingFields;
  public List<String> signalTypes;
  public String selectQuery;
  public String sort;
  public String timeRange;
  public String outputPipeline;
  public String rollupPipeline;
  public String rollupAggregator;
  public String outputCollection;
  public String aggregator;
  public boolean sourceRemove;
  public boolean sourceCatchup;
  public boolean outputRollup;
  public List<AggregateFuncSpec> aggregates;
  public Map<String, Object> params;

  /**
   * Lists and params are copied into new collections. Null inputs become empty, and the caller's
   * collections are not shared. A missing sourceCatchup or outputRollup is true.
   */
  @JsonCreator
  public AggregationType(@JsonProperty("id") String id,
                         @JsonProperty("groupingFields") List<String> groupingFields,
                         @JsonProperty("signalTypes") List<String> signalTypes,
                         @JsonProperty("selectQuery") String selectQuery,
                         @JsonProperty("sort") String sort,
                         @JsonProperty("timeRange") String timeRange,
                         @JsonProperty("outputPipeline") String outputPipeline,
                         @JsonProperty("outputCollection") String outputCollection,
                         @JsonProperty("rollupPipeline") String rollupPipeline,
                         @JsonProperty("rollupAggregator") String rollupAggregator,
                         @JsonProperty("aggregator") String aggregator,
                         @JsonProperty("sourceRemove") @DefaultValue("false") boolean sourceRemove,
                         @JsonProperty("sourceCatchup") @DefaultValue("true") Boolean sourceCatchup,
                         @JsonProperty("outputRollup") @DefaultValue("true") Boolean outputRollup,
                         @JsonProperty("aggregates") List<AggregateFuncSpec> aggregates,
                         @JsonProperty("params") Map<String, Object> params) {
    this.id = id;
    this.groupingFields = new LinkedList<>();
    if (groupingFields != null)
      this.groupingFields.addAll(groupingFields);
    this.signalTypes = new LinkedList<>();
    if (signalTypes != null)
      this.signalTypes.addAll(signalTypes);
    this.selectQuery = selectQuery;
    this.sort = sort;
    this.timeRange = timeRange;
    this.outputPipeline = outputPipeline;
    this.outputCollection = outputCollection;
    this.aggregator = aggregator;
    // sourceRemove is a primitive boolean, so an absent value arrives as false, which matches the
    // builder's default.
    this.sourceRemove = sourceRemove;
    // Example: JSON with outputRollup omitted or null gives true, while {"outputRollup": false}
    // gives false. The builder always passes a non-null value.
    this.outputRollup = outputRollup == null || outputRollup;
    this.rollupPipeline = rollupPipeline;
    this.rollupAggregator = rollupAggregator;
    this.sourceCatchup = sourceCatchup == null || sourceCatchup;
    // putAll copies entries one level deep, so nested maps or lists inside params stay shared with
    // the caller.
    this.params = new HashMap<>();
    if (params != null)
      this.params.putAll(params);
    // The copy is shallow. The list is new, but each AggregateFuncSpec in it is the same object
    // the caller holds, so a change to one spec's fields shows up in both places.
    this.aggregates = new LinkedList<>();
    if (aggregates != null)
      this.aggregates.addAll(aggregates);
  }

  public static AggregationTypeBuilder builder() {
    return new AggregationTypeBuilder();
  }

  /**
   * Collects settings step by step and hands them to the constructor. Its defaults match what the
   * constructor gives an empty JSON object: empty lists and params, sourceRemove false, and
   * sourceCatchup and outputRollup true. The collection setters merge rather than replace, and
   * every adder skips a null argument, so the builder's own collections are never null.
   */
  public static class AggregationTypeBuilder {
    private String id;
    private List<String> groupingFields = new ArrayList<>(2);
    private List<String> signalTypes = new ArrayList<>(1);
    private String selectQuery;
    private String sort;
    private String timeRange;
    private String outputPipeline;
    private String outputCollection;
    private String rollupPipeline;
    private String rollupAggregator;
    private String aggregator;
    private boolean sourceRemove = false;
    private boolean sourceCatchup = true;
    private boolean outputRollup = true;
    private List<AggregateFuncSpec> aggregates = new ArrayList<>(1);
    private Map<String, Object> params = new HashMap<>(1);

    public AggregationTypeBuilder setId(String id) {
      this.id = id;
      return this;
    }

    /**
     * Appends to whatever is already collected: setGroupingFields([a]) then setGroupingFields([b])
     * leaves [a, b]. A null list changes nothing.
     */
    public AggregationTypeBuilder setGroupingFields(List<String> groupingFields) {
      if (groupingFields != null)
        this.groupingFields.addAll(groupingFields);
      return this;
    }

    public AggregationTypeBuilder addGroupingField(String groupingField) {
      if (groupingField != null)
        this.groupingFields.add(groupingField);
      return this;
    }

    /**
     * Appends like setGroupingFields and does not clear signal types added earlier.
     */
    public AggregationTypeBuilder setSignalTypes(List<String> signalTypes) {
      if (signalTypes != null)
        this.signalTypes.addAll(signalTypes);
      return this;
    }

    public AggregationTypeBuilder addSignalType(String signalType) {
      if (signalType != null)
        this.signalTypes.add(signalType);
      return this;
    }

    public AggregationTypeBuilder setSelectQuery(String selectQuery) {
      this.selectQuery = selectQuery;
      return this;
    }

    public AggregationTypeBuilder setSort(String sort) {
      this.sort = sort;
      return this;
    }

    public AggregationTypeBuilder setTimeRange(String timeRange) {
      this.timeRange = timeRange;
      return this;
    }

    public AggregationTypeBuilder setOutputPipeline(String outputPipeline) {
      this.outputPipeline = outputPipeline;
      return this;
    }

    public AggregationTypeBuilder setOutputCollection(String outputCollection) {
      this.outputCollection = outputCollection;
      return this;
    }

    public AggregationTypeBuilder setRollupPipeline(String rollupPipeline) {
      this.rollupPipeline = rollupPipeline;
      return this;
    }

    public AggregationTypeBuilder setRollupAggregator(String rollupAggregator) {
      this.rollupAggregator = rollupAggregator;
      return this;
    }

    public AggregationTypeBuilder setAggregator(String aggregator) {
      this.aggregator = aggregator;
      return this;
    }

    public AggregationTypeBuilder setSourceRemove(boolean sourceRemove) {
      this.sourceRemove = sourceRemove;
      return this;
    }

    /**
     * These setters take primitives, so build always passes a definite value and the constructor's
     * null-to-true rule for sourceCatchup and outputRollup never applies to builder output.
     */
    public AggregationTypeBuilder setSourceCatchup(boolean sourceCatchup) {
      this.sourceCatchup = sourceCatchup;
      return this;
    }

    public AggregationTypeBuilder setOutputRollup(boolean outputRollup) {
      this.outputRollup = outputRollup;
      return this;
    }

    /**
     * Appends to the aggregates added so far. Nulls inside the given list are kept, whereas
     * addAggregate drops a null.
     */
    public AggregationTypeBuilder setAggregates(List<AggregateFuncSpec> aggregates) {
      if (aggregates != null)
        this.aggregates.addAll(aggregates);
      return this;
    }

    public AggregationTypeBuilder addAggregate(AggregateFuncSpec aggregate) {
      if (aggregate != null)
        this.aggregates.add(aggregate);
      return this;
    }

    /**
     * Merges into the collected params; a key present in both keeps the value from this call.
     */
    public AggregationTypeBuilder setParams(Map<String, Object> params) {
      if (params != null)
        this.params.putAll(params);
      return this;
    }

    /**
     * Only a null key is skipped; a null value is stored under its key.
     */
    public AggregationTypeBuilder addParam(String key, Object value) {
      if (key != null)
        this.params.put(key, value);
      return this;
    }

    /**
     * Arguments are positional and mostly Strings, so their order must follow the constructor's
     * parameters exactly. There, outputCollection comes before rollupPipeline, unlike the field
     * order, and a swap would still compile. Because the constructor copies every collection,
     * build can be called again after more changes, and earlier results keep their own lists and
     * params.
     */
    public AggregationType build() {
      return new AggregationType(id, groupingFields, signalTypes, selectQuery, sort, timeRange, outputPipeline,
        outputCollection, rollupPipeline, rollupAggregator, aggregator, sourceRemove, sourceCatchup, outputRollup,
        aggregates, params);
    }
  }

  @Override
  public String toString() {
    return "AggregationType [id=" + id + ", groupingFields=" + groupingFields + ", signalTypes=" + signalTypes
      + ", selectQuery=" + selectQuery + ", sort=" + sort + ", timeRange=" + timeRange + ", outputPipeline="
      + outputPipeline + ", rollupPipeline=" + rollupPipeline + ", rollupAggregator=" + rollupAggregator
      + ", outputCollection=" + outputCollection + ", aggregator=" + aggregator + ", sourceRemove=" + sourceRemove
      + ", " + "sourceCatchup=" + sourceCatchup + ", outputRollup=" + outputRollup + ", aggregates=" + aggregates
      + ", params=" + params + "]";
  }
}
