/*
 * Holds the boost stage's settings: the query param that rules are matched against, and a list of
 * BoostRules. Each BoostRule adds a field name and a list of ValueAndBoost entries to its
 * inherited keyword and match strategy; each entry pairs one field value with a boost factor.
 * Through MatchableStageConfig the param and rules reach matching code. Null lists become empty
 * ones, and schema defaults and minimums are not applied in code.
 */
package com.ixsadex.apollojj.pipeline.query.config;

import com.ixsadex.apollojj.pipeline.StageConfig;
import com.ixsadex.apollojj.pipeline.query.match.MatchStrategy;
import com.ixsadex.apollojj.pipeline.query.match.MatchableRule;
import com.ixsadex.apollojj.pipeline.query.match.MatchableStageConfig;
import com.ixsadex.apollojj.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName("boosts")
@Annotations.Schema(type = "boosts", title = "Boost Documents", description = "Boost results based on document or query")
public class BoostStageConfig extends StageConfig implements MatchableStageConfig
{

    /**
     * The name of the query param that the rules are matched against
     */
    @Annotations.SchemaProperty(title = "Query param for matching", defaultValue = "q")
    private final String queryParam;
    @Annotations.SchemaProperty(title = "Boost rules")
    private final List<BoostRule> rules;


    @JsonCreator
    public BoostStageConfig(
            @JsonProperty("id") String id,
            @JsonProperty("queryParam") String queryParam,
            @JsonProperty("rules") List<BoostRule> rules
    )
    {
        super(id);
        // The schema default of q is not applied, so a missing queryParam stays null.
        this.queryParam = queryParam;
        // A null rules list becomes an empty one. Otherwise the stored list is a read-only view of
        // the caller's list.
        this.rules = rules != null ? Collections.unmodifiableList(rules) : Collections.<BoostRule>emptyList();
    }

    @Override
    @JsonProperty("queryParam")
    public String getQueryParam()
    {
        return queryParam;
    }

    @Override
    @JsonProperty("rules")
    public List<BoostRule> getRules()
    {
        // The returned list is read-only; add or remove on it throws
        // UnsupportedOperationException.
        return rules;
    }


    /**
     * A rule without a boosts list gets an empty one.
     */
    public static class BoostRule extends AbstractMatchableRule implements MatchableRule
    {
        /**
         * The schema default of id is schema-only; a rule without field holds null.
         */
        @Annotations.SchemaProperty(title = "Field", description = "The name of the Solr Field to use for boosting", required = true, defaultValue = "id")
        private final String field;
        @Annotations.SchemaProperty(title = "Boosts", description = "The documents to boost", required = false)
        private final List<ValueAndBoost> boosts;

        @JsonCreator
        public BoostRule(
                @JsonProperty("keyword") String keyword,
                @JsonProperty("mode") MatchStrategy mode,
                @JsonProperty("field") String field,
                @JsonProperty("boosts") List<ValueAndBoost> boosts)
        {
            super(keyword, mode);
            this.field = field;
            // A non-null list is a read-only view of the passed list, not a copy.
            this.boosts = boosts != null ? Collections.unmodifiableList(boosts) : Collections.<ValueAndBoost>emptyList();
        }

        @JsonProperty("field")
        public String getField()
        {
            return field;
        }

        @JsonProperty("boosts")
        public List<ValueAndBoost> getBoosts()
        {
            return boosts;
        }
    }

    /**
     * One field value and the factor by which documents having it are boosted. The 0.0 minimum and
     * the 100.0 default appear only in the schema, and the constructor stores whatever arrives.
     */
    public static class ValueAndBoost
    {
        @Annotations.SchemaProperty(title = "Field Value", description = "The value for which documents should get boosted", required = true)
        private String value;
        @Annotations.SchemaProperty(title = "Boost Value", description = "The amount to boost the document by", required = true, defaultValue = "100.0")
        @Annotations.NumberProperty(minimum = 0.0)
        private double boost;


        @JsonCreator
        public ValueAndBoost(
                @JsonProperty("value") String value,
                @JsonProperty("boost") float boost
        )
        {
            this.value = value;
            // The boost arrives as a float and is widened to double, so a JSON value of 0.1 is
            // stored as 0.10000000149011612 rather than 0.1.
            this.boost = boost;
        }

        @JsonProperty("value")
        public String getValue()
        {
            return value;
        }

        @JsonProperty("boost")
        public double getBoost()
        {
            return boost;
        }
    }
}
