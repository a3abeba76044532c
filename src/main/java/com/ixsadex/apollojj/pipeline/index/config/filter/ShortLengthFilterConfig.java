/*
 * Describes a short-filter pipeline stage as a list of rules, each naming a source field and the
 * minimum length its values must have. Jackson builds the rules first and passes them to the outer
 * constructor, and the schema annotations describe the same properties.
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
 * Config for filtering out short field values
 */
@Annotations.Schema(type = "short-filter", title = "Short Field Filter", description = "Filter for removing short fields")
@JsonTypeName(value = "short-filter")
public class ShortLengthFilterConfig extends StageConfig {

    @Annotations.SchemaProperty(title = "Filters")
    private final List<ShortLengthFilterRule> filters;

    @JsonCreator
    public ShortLengthFilterConfig(@JsonProperty("id") String id,
                                   @JsonProperty("filters") List<ShortLengthFilterRule> filters) {
        super(id);
        // Collections.unmodifiableList throws NullPointerException on null, so the "filters"
        // property must be present; the wrapper makes the returned list read-only.
        this.filters = Collections.unmodifiableList(filters);
    }

    @JsonProperty("filters")
    public List<ShortLengthFilterRule> getFilters() {
        return filters;
    }

    public static class ShortLengthFilterRule {
        @Annotations.SchemaProperty(title = "Source Field", required = true)
        private final String sourceField;


        /**
         * The schema declares a minimum of 1 and a default of 3, yet the constructor stores
         * whatever arrives, null included, so a missing length reaches getLength as null.
         */
        @Annotations.SchemaProperty(title = "Minimum Length", description = "Minimum length of permissible entities", required = true, defaultValue = "3")
        @Annotations.IntegerProperty(minimum = 1L)
        private final Integer length;

        @JsonCreator
        public ShortLengthFilterRule(@JsonProperty("sourceField") String sourceField,
                               @JsonProperty("length") Integer length) {
            this.sourceField = sourceField;
            this.length = length;
        }

        @JsonProperty("sourceField")
        public String getSourceField() {
            return sourceField;
        }

        @JsonProperty("length")
        public Integer getLength() {
            return length;
        }
    }
}
