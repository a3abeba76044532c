/*
 * Base for matchable rules that hold a keyword and a match strategy, both fixed at construction
 * and written to JSON as keyword and mode. Subclasses pass both values up through the protected
 * constructor and add their own fields beside them.
 */
package com.ixsadex.apollojj.pipeline.query.config;

import com.ixsadex.apollojj.pipeline.query.match.MatchStrategy;
import com.ixsadex.apollojj.pipeline.query.match.MatchableRule;
import com.ixsadex.apollojj.pipeline.schema.Annotations;

import org.codehaus.jackson.annotate.JsonProperty;

public abstract class AbstractMatchableRule implements MatchableRule
{

    /**
     * The keyword associated with the rule.  Is also used in the matching.
     */
    @Annotations.SchemaProperty(title = "Keyword", description = "Search keywords to match on", required = true)
    private final String keyword;
    /**
     * Written to JSON as mode through getStrategy, so the property name differs from the getter
     * name.
     */
    @Annotations.SchemaProperty(title = "Match Strategy", description = "How to match the keywords", required = true, defaultValue = "exact")
    private final MatchStrategy mode;

    protected AbstractMatchableRule(String keyword, MatchStrategy mode)
    {
        this.keyword = keyword;
        this.mode = mode;
    }

    @Override
    @JsonProperty("mode")
    public MatchStrategy getStrategy()
    {
        return mode;
    }

    @Override
    @JsonProperty("keyword")
    public String getKeyword()
    {
        return keyword;
    }
}
