/*
 * Generic JSON response that carries a list of result items of type T, a ResponseHeader under the
 * name "header", and optional debug details. Null parts are skipped on output, so debugInfo
 * appears only after setDebugInfo or when it was read in; unknown properties are ignored on input.
 */
package com.ixsadex.apollojj.common.recommendation;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RecommendationResponse<T> {
    private List<T> items = new ArrayList<T>();  
    private ResponseHeader responseHeader = new ResponseHeader();
    private RecommendationDebugQuery debugInfo;
    
    public RecommendationResponse() { }
    
    /**
     * Jackson's constructor for reading: each argument replaces the default, so absent properties
     * become null rather than an empty list or a new header.
     */
    @JsonCreator
    public RecommendationResponse(@JsonProperty("header") ResponseHeader responseHeader, 
                                @JsonProperty("items") final List<T> items,
                                @JsonProperty("debugInfo") final RecommendationDebugQuery debugInfo) {
        this.items = items;
        this.responseHeader = responseHeader;
        this.debugInfo = debugInfo;

    }

    public List<T> getItems() {
        return items;
    }
    
    @JsonProperty("header")
    public ResponseHeader getResponseHeader() {
        return responseHeader;
    }

    public RecommendationDebugQuery getDebugInfo() {
        return debugInfo;
    }

    public void setDebugInfo(RecommendationDebugQuery debugInfo) {
        this.debugInfo = debugInfo;
    }

    public void setResponseHeader(ResponseHeader responseHeader) {
        this.responseHeader = responseHeader;
    }
    
    /**
     * Replaces the list written under "items"; the list is kept as given, not copied.
     */
    public void setDocResults(List<T> docResults) {
        this.items = docResults;
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("RecommendationResponse {responseHeader= ").append(getResponseHeader()).append(",")
                .append("items= ").append(getItems()).append(", ")
                .append("debugInfo= ").append(getDebugInfo())                
                .append("}")
                .toString();
    }
}
