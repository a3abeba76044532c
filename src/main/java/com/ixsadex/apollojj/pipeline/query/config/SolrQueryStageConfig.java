/*
 * Holds the list of request handler names that a Solr query stage allows. Jackson fills it through
 * the constructor and reads it through the getter, and the setter can replace it afterwards.
 */
package com.ixsadex.apollojj.pipeline.query.config;

import com.ixsadex.apollojj.pipeline.StageConfig;
import com.ixsadex.apollojj.pipeline.schema.Annotations.ArrayProperty;
import com.ixsadex.apollojj.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollojj.pipeline.schema.Annotations.SchemaProperty;

import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName("solr-query")
@Schema(type="solr-query", title = "Query Solr", description = "Sends the request to Solr")
public class SolrQueryStageConfig extends StageConfig {
    
    public static final String ALLOWED_REQUEST_HANDLERS = "allowedRequestHandlers";

    @SchemaProperty(title = "Configure request handlers allowed for queries",
            name = ALLOWED_REQUEST_HANDLERS)
    @ArrayProperty(minItems = 0)
    private List<String> allowedRequestHandlers;

    @JsonCreator
    public SolrQueryStageConfig(@JsonProperty("id") String id,
                                @JsonProperty(ALLOWED_REQUEST_HANDLERS) List<String> allowedRequestHandlers) {
        super(id);
        // The list is stored as the same reference without wrapping, so changes made through the
        // caller's list or the getter's result alter this config; null is kept as null.
        this.allowedRequestHandlers = allowedRequestHandlers;
    }

    @JsonProperty(ALLOWED_REQUEST_HANDLERS)
    public List<String> getAllowedRequestHandlers() {
        return allowedRequestHandlers;
    }

    public void setAllowedRequestHandlers(List<String> allowedRequestHandlers) {
        this.allowedRequestHandlers = allowedRequestHandlers;
    }


}
