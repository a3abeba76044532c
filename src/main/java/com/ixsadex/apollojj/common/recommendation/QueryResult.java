package com.ixsadex.apollojj.common.recommendation;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One query recommended for an item: the query text and its weight. CompareQueryResult orders
 * these by weight, highest first.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class QueryResult {
    private final String query;
    private final Float weight;

    @JsonCreator
    public QueryResult(@JsonProperty("query") String query,
                       @JsonProperty("weight") Float weight) {
        this.query = query;
        this.weight = weight;
    }

    public String getQuery() {
        return query;
    }

    public Float getWeight() {
        return weight;
    }
}
