/*
 * Holds one schema field as Jackson reads it from Solr's schema API. The creator takes name, type,
 * indexed, stored and multiValued, and Jackson fills the other public fields directly.
 */
package com.ixsadex.apollojj.solr.client.models;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A field of a Solr schema, as Solr's schema API describes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SolrField {
    public String name;
    public String type;
    public boolean indexed;
    public boolean stored;
    public boolean multiValued;
    public boolean required;
    public String defaultValue;
    /**
     * Boxed, so an attribute the answer leaves out stays null, unlike an explicit false.
     */
    public Boolean docValues;
    public Boolean omitNorms;
    public Boolean omitPositions;
    public Boolean omitTermFreqAndPositions;
    public Boolean termVectors;
    public Boolean termPositions;
    public Boolean termOffsets;

    /**
     * The parameters are primitive, so a property missing from the JSON gives false.
     */
    @JsonCreator
    public SolrField(@JsonProperty("name") String name, @JsonProperty("type") String type,
                     @JsonProperty("indexed") boolean indexed, @JsonProperty("stored") boolean stored,
                     @JsonProperty("multiValued") boolean multiValued) {
        this.name = name;
        this.type = type;
        this.indexed = indexed;
        this.stored = stored;
        this.multiValued = multiValued;
    }
}
