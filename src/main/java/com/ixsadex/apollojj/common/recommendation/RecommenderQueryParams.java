/*
 * Request parameters for a recommendation query, also echoed back inside ResponseHeader. Callers
 * fill it through one of three constructors: a free-text query with filter queries and a debug
 * flag, a document id with a row count, or a document id with aggregation rows and shingle and
 * term limits. Whatever a constructor doesn't set stays null and, because of NON_NULL, is left out
 * of the JSON; unknown properties are ignored on input.
 */
package com.ixsadex.apollojj.common.recommendation;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RecommenderQueryParams {
    private static final Logger LOG = LoggerFactory.getLogger(RecommenderQueryParams.class);
        
    @JsonProperty("aggrType")
    private String aggrType;
    
    @JsonProperty("rows")
    private Integer rows;
    
    @JsonProperty("collection")
    private String collection;
    
    @JsonProperty("aggrRows")
    private Integer  aggrRows;
    
    @JsonProperty("q")
    private String  query;
    
    @JsonProperty("fq")
    private List<String> filterQueries;
    
    @JsonProperty("docId")
    private String  docId;
    
    @JsonProperty("debug")
    private Boolean debug;
    
    @JsonProperty("shinglesLimit")
    private Integer shinglesLimit;
    
    @JsonProperty("termsLimit")
    private Integer termsLimit;
    
    public RecommenderQueryParams() {}
        
    /**
     * Query-based request; docId, shinglesLimit and termsLimit stay null. The int arguments are
     * boxed, so rows, aggrRows and debug are never null here.
     */
    public RecommenderQueryParams(String query, final List<String> filterQueries, 
                                    final int rows, final int aggrRows, 
                                    final String collection, final String aggrType, final boolean debug) {        
        this.query = query;      
        this.aggrType = aggrType;
        this.rows = rows;
        this.aggrRows = aggrRows;
        this.filterQueries = filterQueries;
        this.collection = collection;       
        this.debug = debug;
    }
    
    /**
     * Document-based request that sets only rows, collection and aggrType besides the id;
     * aggrRows, query, fq, debug and both limits stay null.
     */
    public RecommenderQueryParams(String docId, final int rows, final String collection, final  String aggrType) {        
        this.docId = docId;  
        this.aggrType = aggrType;
        this.rows = rows;
        this.collection = collection;        
    }
    
    /**
     * Document-based request with shingle and term limits. The argument order puts aggrRows before
     * rows, and query, fq and debug stay null.
     */
    public RecommenderQueryParams(String docId, final int aggrRows, final int rows, 
                                  final String collection, int shinglesLimit, int termsLimit, final String aggrType) {        
        this.docId = docId;       
        this.aggrRows = aggrRows;
        this.rows = rows;
        this.collection = collection;
        this.shinglesLimit = shinglesLimit;
        this.termsLimit = termsLimit;       
        this.aggrType = aggrType;
    }
    
    
    @JsonProperty("q")
    public String getQuery() {
        return query;
    }
    
    public String getAggrType() {
        return aggrType;
    }

    public Integer getRows() {
        return rows;
    }

    public Integer getAggrRows() {
        return aggrRows;
    }
    
    public List<String> getFilterQueries() {
        return filterQueries;
    }
    
    public String getCollection() {
        return collection;
    }

    public String getDocId() {
        return docId;
    }
    
    /**
     * Null-safe view of debug: an unset flag reads as false, while getDebug returns the raw value,
     * which can be null.
     */
    @JsonIgnore
    public Boolean isDebug() {
        if (debug != null) {
            return debug;
        }
        
        return false;
    }
    
    public Boolean getDebug() {
        return debug;
    }
    
    public Integer getShinglesLimit() {
        return shinglesLimit;
    }

    public Integer getTermsLimit() {
        return termsLimit;
    }
    
    /**
     * Only the query can change after construction; every other value comes from a constructor or
     * from JSON.
     */
    public void setQuery(String query) {
        this.query = query;
    }
    
    @Override
    public String toString() {
        return new StringBuilder("RecommenderQueryParams{")
                .append("aggrType='").append(aggrType).append('\'')
                .append(", rows=").append(rows)
                .append(", collection='").append(collection).append('\'')
                .append(", aggrRows=").append(aggrRows)
                .append(", query='").append(query).append('\'')
                .append(", filterQueries=").append(filterQueries)
                .append(", docId='").append(docId).append('\'')
                .append(", debug=").append(debug)
                .append(", shinglesLimit=").append(shinglesLimit)
                .append(", termsLimit=").append(termsLimit)
                .append('}')
                .toString();
    }
}
