/*
 * Describes a regex-filter pipeline stage as a list of rules, each pairing a source field with a
 * regular expression. Each pattern is compiled when Jackson builds its rule, so the stage config
 * holds ready Pattern objects and a bad expression surfaces during deserialization.
 */
package com.ixsadex.apollojj.pipeline.index.config.filter;

import com.ixsadex.apollojj.pipeline.StageConfig;
import com.ixsadex.apollojj.pipeline.schema.Annotations;
import com.ixsadex.apollojj.pipeline.schema.validation.RESTValidationError;
import com.ixsadex.apollojj.pipeline.schema.validation.SchemaValidator;

import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * Configuration for the regular expression filter
 * 
 */
@JsonTypeName(value = "regex-filter")
@Annotations.Schema(type = "regex-filter", title = "Regular Expression Filter", description = "This stage can filter entities using regular expressions")
public class RegexFilterConfig extends StageConfig {

    @Annotations.SchemaProperty(title = "Filters")
    private final List<RegexFilterRule> filters;

    @JsonCreator
    public RegexFilterConfig(@JsonProperty("id") String id, @JsonProperty("filters") List<RegexFilterRule> rules) {
        super(id);
        // A JSON config without "filters" yields an empty, immutable list instead of null, so
        // getFilters never returns null.
        if (rules != null) {
            this.filters = Collections.unmodifiableList(rules);
        } else {
            this.filters = Collections.emptyList();
        }
    }

    @JsonProperty("filters")
    public List<RegexFilterRule> getFilters() {
        return filters;
    }

    public static class RegexFilterRule {
        @Annotations.SchemaProperty(name = "sourceField", title = "Source Field", required = true)
        private final String sourceField;
        @Annotations.SchemaProperty(name = "pattern", title = "Filter Pattern", required = true)
        private final Pattern pattern;

        @JsonCreator
        public RegexFilterRule(@JsonProperty("sourceField") String sourceField,
                               @JsonProperty("pattern") String pattern) throws RESTValidationError {
            this.sourceField = sourceField;
            // The text goes through SchemaValidator.parseRegex together with the property name
            // "pattern"; because the constructor declares RESTValidationError, a failure there
            // stops the rule from being created.
            this.pattern = SchemaValidator.parseRegex("pattern", pattern);
        }

        @JsonProperty("sourceField")
        public String getSourceField() {
            return sourceField;
        }

        @JsonProperty("pattern")
        public Pattern getPattern() {
            return pattern;
        }

    }
}
