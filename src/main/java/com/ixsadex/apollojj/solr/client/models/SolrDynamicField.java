package com.ixsadex.apollojj.solr.client.models;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A dynamic field of a Solr schema: its name is a pattern such as "*_s".
 */
public class SolrDynamicField extends SolrField {

    @JsonCreator
    public SolrDynamicField(@JsonProperty("name") String name, @JsonProperty("type") String type,
                            @JsonProperty("indexed") boolean indexed, @JsonProperty("stored") boolean stored,
                            @JsonProperty("multiValued") boolean multiValued) {
        super(name, type, indexed, stored, multiValued);
    }
}
