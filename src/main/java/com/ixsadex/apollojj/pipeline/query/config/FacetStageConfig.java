/*
 * Holds the facet stage's list of per-field facet settings, each a FacetFieldConfig. Every facet
 * option is a boxed number, a Boolean or a string, so an option absent from the JSON stays null
 * instead of becoming zero or false. The allowed values, minimums and defaults in the annotations
 * only describe the config schema; no constructor here checks or applies them. A null list becomes
 * an empty list, and a non-null one becomes a read-only view of it.
 */
package com.ixsadex.apollojj.pipeline.query.config;

import com.ixsadex.apollojj.pipeline.StageConfig;
import com.ixsadex.apollojj.pipeline.schema.Annotations;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

@Annotations.Schema(type = "facet", title = "Facet", description = "Configure Solr facet parameters. See https://cwiki.apache.org/confluence/display/solr/Faceting")
@JsonTypeName("facet")
public class FacetStageConfig extends StageConfig
{

    /**
     * One constant names the property both in the schema annotation and in JSON, so a rename keeps
     * the two the same.
     */
    private static final String FIELD_FACETS = "fieldFacets";
    @Annotations.SchemaProperty(title = "Facet Fields", name = FIELD_FACETS)
    private final List<FacetFieldConfig> fieldFacets;


    @JsonCreator
    public FacetStageConfig(
            @JsonProperty("id") String id,
            @JsonProperty(FIELD_FACETS) List<FacetFieldConfig> fieldFacets
    )
    {
        super(id);
        if (fieldFacets == null) {
            this.fieldFacets = Collections.emptyList();
        } else {
            this.fieldFacets = Collections.unmodifiableList(fieldFacets);
        }
    }

    /**
     * The return type is declared as Collection although a List is stored, so callers get no index
     * access, and the read-only wrapper still applies.
     */
    @JsonProperty(FIELD_FACETS)
    public Collection<FacetFieldConfig> getFieldFacets()
    {
        return fieldFacets;
    }

    /**
     * Settings for faceting on one field. Only field is marked required in the schema, and the
     * constructor copies every argument as given, nulls included.
     */
    public static class FacetFieldConfig
    {
        @Annotations.SchemaProperty(title = "Field", description = "The field whose values you want to facet on", required = true)
        public final String field;
        @Annotations.SchemaProperty(title = "Prefix", description = "Prefix of terms to facet on")
        public final String prefix;
        @Annotations.SchemaProperty(title = "Sort", description = "Ordering of the faceting results")
        @Annotations.StringProperty(allowedValues = {"count", "index"})
        public final String sort;
        @Annotations.SchemaProperty(title = "Limit", description = "Maximum number of facets to return")
        public final Integer limit;
        @Annotations.SchemaProperty(title = "Offset", description = "Offset into list of resulting facets")
        public final Integer offset;
        /**
         * Like FIELD_FACETS, this constant and ENUM_CACHE_MIN_DF keep the schema name and the JSON
         * name of their property identical.
         */
        private static final String MIN_COUNT = "minCount";
        @Annotations.SchemaProperty(title = "Minimum Count", description = "Lower threshold of term counts to be included", name = MIN_COUNT)
        public final Integer minCount;
        /**
         * The false default is schema-only, so an absent missing option stays null and callers
         * must treat it as unset.
         */
        @Annotations.SchemaProperty(title = "Count Missing", description = "Optionally include a 'missing' facet bucket for documents without the selected field", defaultValue = "false")
        public final Boolean missing;
        @Annotations.SchemaProperty(title = "Method")
        @Annotations.StringProperty(allowedValues = {"enum", "fc", "fcs"})
        public final String method;
        private static final String ENUM_CACHE_MIN_DF = "enumCacheMinDf";
        @Annotations.SchemaProperty(title = "Enum Cache Minimum DF", name = ENUM_CACHE_MIN_DF)
        @Annotations.IntegerProperty(minimum = 0L)
        public final Integer enumCacheMinDf;
        @Annotations.SchemaProperty(title = "Number of Threads")
        @Annotations.IntegerProperty(minimum = 0L)
        public final Integer threads;

        @JsonCreator
        public FacetFieldConfig(
                @JsonProperty("field") String field,
                @JsonProperty("prefix") String prefix,
                @JsonProperty("sort") String sort,
                @JsonProperty("limit") Integer limit,
                @JsonProperty("offset") Integer offset,
                @JsonProperty(MIN_COUNT) Integer minCount,
                @JsonProperty("missing") Boolean missing,
                @JsonProperty("method") String method,
                @JsonProperty(ENUM_CACHE_MIN_DF) Integer enumCacheMinDf,
                @JsonProperty("threads") Integer threads
        )
        {
            this.field = field;
            this.prefix = prefix;
            this.sort = sort;
            this.limit = limit;
            this.offset = offset;
            this.minCount = minCount;
            this.missing = missing;
            this.method = method;
            this.enumCacheMinDf = enumCacheMinDf;
            this.threads = threads;
        }
    }
}
