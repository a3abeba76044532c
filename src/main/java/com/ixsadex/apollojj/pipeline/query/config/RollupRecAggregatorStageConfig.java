/*
 * Holds the settings for a rollup stage. These are where to read Solr results from the context,
 * where to save the output, and which field to group by. They also cover an optional weight field
 * with the function that combines weights, a row limit and a sort flag. The fields are public and
 * final, so they can be read directly as well as through the getters that Jackson uses for output.
 * equals and hashCode cover all seven settings plus the base class state.
 */
package com.ixsadex.apollojj.pipeline.query.config;

import com.ixsadex.apollojj.pipeline.StageConfig;
import com.ixsadex.apollojj.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollojj.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollojj.pipeline.schema.Annotations.StringProperty;
import com.ixsadex.apollojj.pipeline.schema.validation.RESTValidationError;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName("rollup-rec-aggr")
@Schema(type="rollup-rec-aggr",
title = "Rollup Aggregator",
description = "Rollup stage to aggregate Solr results in the format of List<DocumentResult>")
public class RollupRecAggregatorStageConfig extends StageConfig {

    /**
     * Required in the schema and, because equals and hashCode call methods on it directly,
     * expected to be non-null; the same applies to resultKey, rollupField and weightFunction.
     */
    @SchemaProperty(title = "Key",
            description = "The key name to use from context to read Solr results.",
            required = true)
    public final String key;

    @SchemaProperty(title = "Result Key",
            description = "The key name to which the results should be saved",
            required = true)
    public final String resultKey;

    @SchemaProperty(title = "Rollup Field",
            description = "The field to rollup on",
            required = true)
    public final String rollupField;

    /**
     * This is the only string setting that equals and hashCode treat as optional, so null is
     * accepted here.
     */
    @SchemaProperty(title = "Weight Field",
            description = "The numerical field to consider as weight")
    public final String weightField;

    /**
     * The allowed values are listed only for the schema; the constructor accepts any string.
     */
    @SchemaProperty(title = "Weight Arithmetic Function",
            description = "The arithmetic function to use for weight fields on documents with same rollup field",
            defaultValue = "sum")
    @StringProperty(allowedValues = { "sum", "mean", "max", "min", "stddev", "variance", "geoMean", "sumOfSquares", "sumOfLogs" })
    public final String weightFunction;

    @SchemaProperty(title = "Max rows",
            description = "The maximum number of results to return",
            defaultValue = "10")
    public final Integer maxRows;

    @SchemaProperty(title = "Sort results",
            description = "If enabled, the output is sorted based on weight field if it is not null",
            defaultValue = "true")
    public final Boolean sort;

    /**
     * maxRows and sort arrive as primitives and are boxed into the Integer and Boolean fields, so
     * these two fields are never null and equals and hashCode can call them without a null check.
     */
    public RollupRecAggregatorStageConfig(@JsonProperty("id") String id,
                                          @JsonProperty("key") String key,
                                          @JsonProperty("resultKey") String resultKey,
                                          @JsonProperty("rollupField") String rollupField,
                                          @JsonProperty("weightField") String weightField,
                                          @JsonProperty("weightFunction") String weightFunction,
                                          @JsonProperty("maxRows") int maxRows,
                                          @JsonProperty("sort") boolean sort) throws RESTValidationError {
        super(id);
        this.key = key;
        this.resultKey = resultKey;
        this.rollupField = rollupField;
        this.weightField = weightField;
        this.weightFunction = weightFunction;
        this.maxRows = maxRows;
        this.sort = sort;
    }

    @JsonProperty("key")
    public String getKey() {
        return key;
    }

    @JsonProperty("resultKey")
    public String getResultKey() {
        return resultKey;
    }

    @JsonProperty("rollupField")
    public String getRollupField() {
        return rollupField;
    }

    @JsonProperty("weightField")
    public String getWeightField() {
        return weightField;
    }

    @JsonProperty("weightFunction")
    public String getWeightFunction() {
        return weightFunction;
    }

    @JsonProperty("maxRows")
    public int getMaxRows() {
        // Unboxing cannot fail here because the constructor always stores a boxed primitive int.
        return maxRows;
    }

    @JsonProperty("sort")
    public boolean getSort() {
        return sort;
    }

    @Override
    public String toString() {
        return "RollupRecAggregatorConfig{" +
                "key='" + key + '\'' +
                ", resultKey='" + resultKey + '\'' +
                ", rollupField='" + rollupField + '\'' +
                ", weightField='" + weightField + '\'' +
                ", weightFunction='" + weightFunction + '\'' +
                ", maxRows=" + maxRows +
                ", sort=" + sort +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes exactly keeps subclasses unequal; super.equals checks the base state
        // before any field of this class.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        RollupRecAggregatorStageConfig that = (RollupRecAggregatorStageConfig) o;

        // Example: two configs identical except that one has weightField null and the other "w"
        // fail at the weightField check and are unequal. If key were null on this object, this
        // line would throw NullPointerException rather than return false.
        if (!key.equals(that.key)) return false;
        if (!maxRows.equals(that.maxRows)) return false;
        if (!resultKey.equals(that.resultKey)) return false;
        if (!rollupField.equals(that.rollupField)) return false;
        if (!sort.equals(that.sort)) return false;
        if (weightField != null ? !weightField.equals(that.weightField) : that.weightField != null) return false;
        if (!weightFunction.equals(that.weightFunction)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Mixes in the same seven fields as equals, with 0 standing for a null weightField, so
        // configs that are equal share a hash.
        int result = super.hashCode();
        result = 31 * result + key.hashCode();
        result = 31 * result + resultKey.hashCode();
        result = 31 * result + rollupField.hashCode();
        result = 31 * result + (weightField != null ? weightField.hashCode() : 0);
        result = 31 * result + weightFunction.hashCode();
        result = 31 * result + maxRows.hashCode();
        result = 31 * result + sort.hashCode();
        return result;
    }
}
