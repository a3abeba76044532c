/*
 * Describes an exclusion-filter pipeline stage as a list of rules, each naming the source field to
 * check, the URI of an exclusion list and whether matching is case sensitive. Jackson builds each
 * rule first and passes the list to the outer constructor, while the Schema annotations describe
 * the same properties for the stage schema.
 */
package com.ixsadex.apollojj.pipeline.index.config.filter;

import com.ixsadex.apollojj.pipeline.StageConfig;
import com.ixsadex.apollojj.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * Config for Exclusion list filtering
 *
 */
@Annotations.Schema(type = "exclusion-filter", title = "Exclusion Filter", description = "Filters fields based on pre-defined exclusion lists")
@JsonTypeName(value = "exclusion-filter")
public class ExclusionListFilterConfig extends StageConfig {

    @Annotations.SchemaProperty(title = "Filtering Rules")
    private final List<ExclusionFilterRule> filters;

    @JsonCreator
    public ExclusionListFilterConfig(@JsonProperty("id") String id,
                             @JsonProperty("filters") List<ExclusionFilterRule> filters) {
        super(id);
        // Collections.unmodifiableList throws NullPointerException on null, so a config whose JSON
        // lacks "filters" fails to deserialize; the read-only wrapper keeps callers of getFilters
        // from adding or removing rules.
        this.filters = Collections.unmodifiableList(filters);
    }

    @JsonProperty("filters")
    public List<ExclusionFilterRule> getFilters() {
        return filters;
    }

    public static class ExclusionFilterRule {

        /**
         * Kept as entityField in Java but read and written under the JSON and schema name
         * "sourceField".
         */
        @Annotations.SchemaProperty(name = "sourceField", title = "Source Field", required = true)
        private final String entityField;

        @Annotations.SchemaProperty ( title = "Exclusion List URI", required = true )
        private final String location;

        @Annotations.SchemaProperty ( title = "Case Sensitive", required = true, defaultValue = "false" )
        private final Boolean caseSensitive;


        @JsonCreator
        public ExclusionFilterRule( @JsonProperty("sourceField") String entityField,
                                    @JsonProperty("location") String location,
                                    @JsonProperty("caseSensitive") Boolean caseSensitive
                                  ) {
            this.entityField = entityField;
            // A missing caseSensitive property arrives as null; the schema default of false is not
            // applied here, so readers must handle null.
            this.caseSensitive = caseSensitive;
            this.location = location;

        }

        @JsonProperty("sourceField")
        public String getEntityField() {
            return entityField;
        }

        @JsonProperty("location")
        public String getLocation(){
            return  location;
        }

        @JsonProperty("caseSensitive")
        public Boolean getCaseSensitive() {
            return caseSensitive;
        }

    }
}
