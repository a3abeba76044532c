/*
 * Holds the settings for a recommendation boosting stage: how many recommendations and signals to
 * use, the aggregation type, and the field to boost on. Jackson fills the boxed fields through the
 * annotated constructor, and the getters expose them. equals, hashCode and toString cover all four
 * settings, so two configs with the same values and the same base state compare equal.
 */
package com.ixsadex.apollojj.pipeline.query.config;

import com.ixsadex.apollojj.pipeline.StageConfig;
import com.ixsadex.apollojj.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollojj.pipeline.schema.Annotations.SchemaProperty;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName("recommendation")
@Schema(type="recommendation", title = "Recommendation Boosting", description = "Uses recommended items for search time boosting")
public class RecommendationStageConfig extends StageConfig {
    public static final String REC_FQ_PARAM = "lw.rec.fq";

    /**
     * Each name constant sits next to its field and is shared by the schema annotation and the
     * constructor's JSON property, which keeps the two keys identical.
     */
    private static final String NUM_RECOMMENDATIONS = "numRecommendations";
    @SchemaProperty(title = "Number of Recommendations",
            name = NUM_RECOMMENDATIONS,
            defaultValue = "10")
    private Integer numRecommendations;

    private static final String NUM_SIGNALS = "numSignals";
    @SchemaProperty(title = "Number of signals",
            name = NUM_SIGNALS,
            description = "Number of signals to process when getting recommended items",
            defaultValue = "100")
    private Integer numSignals;

    private static final String AGGR_TYPE = "aggrType";
    @SchemaProperty(title = "Aggregation Type",
            name = AGGR_TYPE,
            defaultValue = "*")
    private String aggrType;

    private static final String BOOST_ID = "boostId";
    @SchemaProperty(title = "Solr field to boost on",
            name = BOOST_ID,
            description = "Which Solr field to use when applying recommendation boosts",
            defaultValue = "id")
    private String boostId;

    @JsonCreator
    public RecommendationStageConfig(@JsonProperty("id") String id,
                                     @JsonProperty(NUM_RECOMMENDATIONS) Integer numRecommendations,
                                     @JsonProperty(NUM_SIGNALS) Integer numSignals,
                                     @JsonProperty(AGGR_TYPE) String aggrType,
                                     @JsonProperty(BOOST_ID) String boostId) {
        super(id);
        this.numRecommendations = numRecommendations;
        this.aggrType = aggrType;
        this.numSignals = numSignals;
        this.boostId = boostId;
    }

    @JsonProperty(NUM_RECOMMENDATIONS)
    public int getNumRecommendations() {
        return numRecommendations;
    }

    @JsonProperty(NUM_SIGNALS)
    public int getNumSignals() {
        return numSignals;
    }

    @JsonProperty(AGGR_TYPE)
    public String getAggrType() {
        return aggrType;
    }

    @JsonProperty(BOOST_ID)
    public String getBoostId() {
        return boostId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // RecommendationStageConfig; super.equals then checks the state held by the base class.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        RecommendationStageConfig that = (RecommendationStageConfig) o;

        // Each field is compared null-safely: two nulls match, and one null against a value does
        // not.
        if (aggrType != null ? !aggrType.equals(that.aggrType) : that.aggrType != null) return false;
        if (boostId != null ? !boostId.equals(that.boostId) : that.boostId != null) return false;
        if (numRecommendations != null ? !numRecommendations.equals(that.numRecommendations) : that.numRecommendations != null)
            return false;
        if (numSignals != null ? !numSignals.equals(that.numSignals) : that.numSignals != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Starts from the base class hash and folds in each field with a multiply-by-31 step,
        // using 0 for null, covering the same fields that equals checks. Example: with all four
        // fields null, the result is 923521*h (31^4 times h) for base hash h, with int overflow
        // wrapping silently.
        int result = super.hashCode();
        result = 31 * result + (numRecommendations != null ? numRecommendations.hashCode() : 0);
        result = 31 * result + (numSignals != null ? numSignals.hashCode() : 0);
        result = 31 * result + (aggrType != null ? aggrType.hashCode() : 0);
        result = 31 * result + (boostId != null ? boostId.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "RecommendationStageConfig{" +
                "numRecommendations=" + numRecommendations +
                ", numSignals=" + numSignals +
                ", aggrType='" + aggrType + '\'' +
                ", boostId='" + boostId + '\'' +
                '}';
    }
}
