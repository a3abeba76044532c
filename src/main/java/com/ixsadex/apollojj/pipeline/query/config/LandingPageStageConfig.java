/*
 * Configures a landing-page stage: which query parameter to match, how many matches to allow, and
 * a list of rules that each pair a keyword and match strategy with a URL. Jackson builds the
 * object through the annotated constructor. The query parameter and the rule list are exposed
 * through the MatchableStageConfig methods, so matching code can read this config the same way as
 * any other matchable one.
 */
package com.ixsadex.apollojj.pipeline.query.config;

import com.ixsadex.apollojj.pipeline.StageConfig;
import com.ixsadex.apollojj.pipeline.query.match.MatchStrategy;
import com.ixsadex.apollojj.pipeline.query.match.MatchableStageConfig;
import com.ixsadex.apollojj.pipeline.schema.Annotations.IntegerProperty;
import com.ixsadex.apollojj.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollojj.pipeline.schema.Annotations.SchemaProperty;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName("landing-pages")
@Schema(type="landing-pages",
        title="Landing Pages",
        description = "Configure landing pages (redirects) for certain search terms. This does not cause a HTTP 3xx redirect, but simply returns suggested URLs for redirection")
public class LandingPageStageConfig extends StageConfig implements MatchableStageConfig {

    @SchemaProperty(title="Query param for matching", defaultValue= "q")
    private final String queryParam;

    /**
     * Boxed, so an absent value stays null; the schema's minimum of 1 and default of 1 are not
     * applied by this class.
     */
    @SchemaProperty(title="Maximum matches", defaultValue = "1")
    @IntegerProperty(minimum = 1)
    private final Integer matchCount;

    @SchemaProperty(title="Landing page rules")
    private final List<LandingPageRule> rules;

    @JsonCreator
    public LandingPageStageConfig(@JsonProperty("id") String id,
                                  @JsonProperty("queryParam") String queryParam,
                                  @JsonProperty("matchCount") Integer matchCount,
                                  @JsonProperty("rules") List<LandingPageRule> rules) {
        super(id);
        this.queryParam = queryParam;
        this.matchCount = matchCount;
        // Wrapping makes the list read-only to callers of getRules, but it is a view, so later
        // changes to the list passed in still show through. A null rules argument makes this line
        // throw NullPointerException, so rules must be present.
        this.rules = Collections.unmodifiableList(rules);

    }

    @Override
    @JsonProperty("queryParam")
    public String getQueryParam() {
        return queryParam;
    }

    @JsonProperty("matchCount")
    public Integer getMatchCount() {
        return matchCount;
    }

    @Override
    @JsonProperty("rules")
    public List<LandingPageRule> getRules() {
        return rules;
    }

    /**
     * A single rule; the keyword and strategy are held by the parent rule class and read back
     * through getKeyword and getStrategy.
     */
    public static class LandingPageRule extends AbstractMatchableRule {

        @SchemaProperty(title="Redirect URL",
                description="The URL to return for the redirect. For 'regex' match types, the URL can contain %s characters which will get populated by the regex capture groups",
                required = true)
        private final String url;

        @JsonCreator
        public LandingPageRule(@JsonProperty("keyword") String keyword,
                               @JsonProperty("mode") MatchStrategy mode,
                               @JsonProperty("url") String url) {
            super(keyword, mode);
            this.url = url;
        }

        @JsonProperty("url")
        public String getUrl() {
            return url;
        }

        @Override
        public String toString() {
            return "LandingPageRule{" +
                    "keyword='" + getKeyword() + '\'' +
                    ", mode=" + getStrategy() +
                    ", url='" + getUrl() + '\'' +
                    '}';
        }
    }
}
