/*
 * Holds the Solr search settings for a stage: result count and offset, sort order, fields to
 * search with optional boosts, fields to return, and a minimum-should-match value. Jackson builds
 * it through the annotated constructor, which turns missing lists into empty ones. The getters
 * expose the two lists as read-only collections.
 */
package com.ixsadex.apollojj.pipeline.query.config;

import com.ixsadex.apollojj.pipeline.StageConfig;
import com.ixsadex.apollojj.pipeline.schema.Annotations.NumberProperty;
import com.ixsadex.apollojj.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollojj.pipeline.schema.Annotations.SchemaProperty;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName("search-fields")
@Schema(type="search-fields", title = "Search Fields", description = "Configure query parameters for Solr search")
public class SearchFieldsConfig extends StageConfig {

    /**
     * rows and start are boxed and stored as given, so a missing value stays null; the schema
     * defaults of 10 and 0 are not applied here.
     */
    @SchemaProperty(title = "Number of Results", group = "simple", defaultValue = "10")
    private final Integer rows;

    @SchemaProperty(title = "Result Offset", group = "simple", defaultValue = "0")
    private final Integer start;

    @SchemaProperty(title = "Results Sort Order", group = "simple")
    private final String sort;

    @SchemaProperty(title = "Search Fields", group = "simple")
    private final List<FieldAndBoost> queryFields;

    @SchemaProperty(title = "Return Fields", group = "simple")
    private final List<String> returnFields;

    @SchemaProperty(title = "Minimum Should Match")
    private final String minimumMatch;

    @JsonCreator
    public SearchFieldsConfig(@JsonProperty("id") String id,
                              @JsonProperty("rows") Integer rows,
                              @JsonProperty("start") Integer start,
                              @JsonProperty("sort") String sort,
                              @JsonProperty("queryFields") List<FieldAndBoost> queryFields,
                              @JsonProperty("returnFields") List<String> returnFields,
                              @JsonProperty("minimumMatch") String minimumMatch) {
        super(id);
        this.rows = rows;
        this.start = start;
        this.sort = sort;
        // A null list becomes an empty immutable list, so getQueryFields and getReturnFields never
        // return null. A given list is wrapped as a read-only view, which still reflects later
        // changes made through the caller's reference.
        if (queryFields != null) {
            this.queryFields = Collections.unmodifiableList(queryFields);
        } else {
            this.queryFields = Collections.emptyList();
        }

        if (returnFields != null) {
            this.returnFields = Collections.unmodifiableList(returnFields);
        } else {
            this.returnFields = Collections.emptyList();
        }

        this.minimumMatch = minimumMatch;
    }

    @JsonProperty("rows")
    public Integer getRows() {
        return rows;
    }

    @JsonProperty("start")
    public Integer getStart() {
        return start;
    }

    @JsonProperty("sort")
    public String getSort() {
        return sort;
    }

    @JsonProperty("queryFields")
    public Collection<FieldAndBoost> getQueryFields() {
        return queryFields;
    }

    @JsonProperty("returnFields")
    public Collection<String> getReturnFields() {
        return returnFields;
    }

    @JsonProperty("minimumMatch")
    public String getMinimumMatch() {
        return minimumMatch;
    }

    /**
     * A field name and boost pair with public mutable fields and the default constructor. The
     * schema's minimum of 0.0 for boost is not checked here, and boost may be null.
     */
    public static class FieldAndBoost {
        @SchemaProperty(title = "Field Name")
        public String field;

        @SchemaProperty(title = "Field Boost")
        @NumberProperty(minimum = 0.0)
        public Double boost;

        public Double getBoost() {
            return boost;
        }
    }

}
