/*
 * Header of a recommendation response: the RecommenderQueryParams that produced it and the total
 * time, both written to JSON through their annotated fields.
 */
package com.ixsadex.apollojj.common.recommendation;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class ResponseHeader {
    @JsonProperty("queryParams")
    private RecommenderQueryParams queryParams;
    
    @JsonProperty("totalTime")
    private long totalTime;
    
    @JsonIgnore
    public ResponseHeader() {}
    
    /**
     * Jackson's constructor for reading. totalTime is a primitive, so a missing value reads as 0,
     * while a missing queryParams reads as null.
     */
    @JsonCreator
    public ResponseHeader(@JsonProperty("queryParams") RecommenderQueryParams queryParams,
                          @JsonProperty("totalTime") final long totalTime){
        this.queryParams  = queryParams;
        this.totalTime = totalTime;
    }
    
    public RecommenderQueryParams getQueryParams() {
        return queryParams;
    }
    
    public void setQueryParams(RecommenderQueryParams queryParams) {
        this.queryParams = queryParams;
    }
    
    public long getTotalTime() {
        return totalTime;
    }
    
    public void setTotalTime(final long totalTime) {
        this.totalTime = totalTime;
    }
    
    @Override
    public String toString() {
        return new StringBuilder()
                .append("{queryParams= ").append(queryParams).append(",")
                .append("totalTime= ").append(totalTime)
                .append("}")
                .toString();
    }
}
