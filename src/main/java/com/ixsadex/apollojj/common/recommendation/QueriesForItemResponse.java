/*
 * JSON response body that lists QueryResult entries under "items" next to a ResponseHeader; null
 * properties are left out when it is written, and unknown ones are ignored when it is read.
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
public class QueriesForItemResponse {
    private List<QueryResult> queryResults = new ArrayList<QueryResult>();
    private ResponseHeader responseHeader = new ResponseHeader();
    
    public QueriesForItemResponse() { }
    
    /**
     * Jackson's constructor for reading. The arguments replace the defaults as given, so a missing
     * "items" or "responseHeader" leaves that field null instead of an empty list or an empty
     * header.
     */
    @JsonCreator
    public QueriesForItemResponse(@JsonProperty("responseHeader") ResponseHeader responseHeader, 
                                @JsonProperty("items") final List<QueryResult> queries) {
        this.queryResults = queries;
        this.responseHeader = responseHeader;
    }

    
    @JsonProperty("responseHeader")
    public ResponseHeader getResponseHeader() {
        return responseHeader;
    }

    @JsonProperty("items")
    public List<QueryResult> getQueryResults() {
        return queryResults;
    }
}
