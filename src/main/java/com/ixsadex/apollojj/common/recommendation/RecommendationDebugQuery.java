/*
 * Holds timing figures and the Solr parameters for the debug part of a recommendation response,
 * written to JSON through its annotated fields.
 */
package com.ixsadex.apollojj.common.recommendation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

public class RecommendationDebugQuery {
    @JsonProperty("aggrTime")
    private long aggrTime;
    
    @JsonProperty("queryTime")
    private long queryTime;

    @JsonProperty("solrParams")
    private Map<String, List<String>> solrParams = new HashMap<String, List<String>>();

    public long getQueryTime() {
        return queryTime;
    }

    /**
     * Stores only the part of totalTime not spent querying, so setQueryTime must run first. For
     * example, totalTime 120 with queryTime 45 gives aggrTime 75; called before setQueryTime, the
     * subtraction uses 0 or an older query time.
     */
    public void setAggrTime(final long totalTime) {
        this.aggrTime = totalTime - queryTime; 
    }
    
    public long getAggrTime() {
        return aggrTime;
    }
    
    public Map<String, List<String>> getSolrParams() {
        return solrParams;
    }

    public void setSolrParams(Map<String, List<String>> solrParams) {
        this.solrParams = solrParams;
    }

    public void setQueryTime(final long queryTime) {
        this.queryTime = queryTime;
    }
    
    @Override
    public String toString() {
        return new StringBuilder()
                .append("{aggrTime= ").append(aggrTime).append("/").append(",")
                .append("queryTime='").append(queryTime).append(",")
                .append("solrParmas= ").append(solrParams)
                .append("}")
                .toString();
    }
}
