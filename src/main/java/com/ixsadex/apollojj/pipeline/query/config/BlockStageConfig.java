/*
 * Holds the block stage's settings: the query param whose value the rules are matched against, and
 * a list of BlockRules. Each BlockRule adds a field name and the field values to block to the
 * keyword and match strategy it inherits. Through MatchableStageConfig it hands the param and the
 * rules to matching code. The schema defaults are not applied in code, so absent values stay null.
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

@JsonTypeName("blocks")
@Annotations.Schema(type = "blocks", title = "Block Documents", description = "Block results based on document or query")
public class BlockStageConfig extends StageConfig implements MatchableStageConfig
{

    /**
     * The name of the query param that the rules are matched against
     */
    @Annotations.SchemaProperty(title = "Query param for matching", defaultValue = "q")
    private final String queryParam;
    @Annotations.SchemaProperty(title = "Block rules")
    private final List<BlockRule> rules;


    @JsonCreator
    public BlockStageConfig(
            @JsonProperty("id") String id,
            @JsonProperty("queryParam") String queryParam,
            @JsonProperty("rules") List<BlockRule> rules
    )
    {
        super(id);
        // The schema default of q is not applied here, so a config without queryParam holds null.
        this.queryParam = queryParam;
        // A config without "rules" gets an empty list. Otherwise the result is a read-only view of
        // the passed list, not a copy.
        this.rules = rules != null ? Collections.unmodifiableList(rules) : Collections.<BlockRule>emptyList();
    }

    @Override
    @JsonProperty("queryParam")
    public String getQueryParam()
    {
        return queryParam;
    }

    @Override
    @JsonProperty("rules")
    public List<BlockRule> getRules()
    {
        // Callers get the read-only list, so add or remove on it throws
        // UnsupportedOperationException.
        return rules;
    }

    /**
     * A rule without a blocks list gets an empty one.
     */
    public static class BlockRule extends AbstractMatchableRule implements MatchableRule
    {
        /**
         * The schema default of id is not applied by the constructor, so an absent field stays
         * null.
         */
        @Annotations.SchemaProperty(title = "Field", description = "The name of the Solr Field to use for blocks", required = true, defaultValue = "id")
        private final String field;
        @Annotations.SchemaProperty(title = "Blocks", description = "The documents to block", required = false)
        private final List<String> blocks;

        @JsonCreator
        public BlockRule(
                @JsonProperty("keyword") String keyword,
                @JsonProperty("mode") MatchStrategy mode,
                @JsonProperty("field") String field,
                @JsonProperty("blocks") List<String> blocks
        )
        {
            super(keyword, mode);
            this.field = field;
            // Like the stage's rules, a non-null list is wrapped as a read-only view rather than
            // copied, so changes the caller makes to the original still show through.
            this.blocks = blocks != null ? Collections.unmodifiableList(blocks) : Collections.<String>emptyList();
        }

        @JsonProperty("field")
        public String getField()
        {
            return field;
        }

        @JsonProperty("blocks")
        public List<String> getBlocks()
        {
            return blocks;
        }

    }
}
