/*
 * Holds the options of a stage that sends documents to an index: schema enforcement, extra date
 * formats, extra update request parameters, and whether to send documents in batches. Both
 * constructors end in the Jackson creator. That creator replaces every missing value with a
 * default, so the getters never return null: false for the flags, an empty list, and an empty map.
 */
package com.ixsadex.apollojj.pipeline.index.config.route;

import com.ixsadex.apollojj.pipeline.StageConfig;
import com.ixsadex.apollojj.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollojj.pipeline.schema.Annotations.SchemaProperty;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName("solr-index")
@Schema(type = "solr-index", title = "Solr Indexer", description = "This stage sends documents to Solr")
public class SolrIndexStageConfig extends StageConfig {
  @SchemaProperty(title = "Enforce Solr schema", defaultValue = "false")
  private final boolean enforceSchema;

  @SchemaProperty(title = "Additional date formats")
  private final List<String> dateFormats;

  @SchemaProperty(title = "Additional update request parameters")
  private final MultivaluedMap<String, String> params;

  @SchemaProperty(title = "Buffer documents and send them to Solr in batches", defaultValue = "false")
  private final boolean bufferDocsForSolr;

  public SolrIndexStageConfig(
      String id,
      Boolean enforceSchema,
      List<String> dateFormats,
      MultivaluedMap<String, String> params)
  {
    // Lets callers leave out the batching flag; through this path buffering is always off.
    this(id, enforceSchema, dateFormats, params, false);
  }

  @JsonCreator
  public SolrIndexStageConfig(
      @JsonProperty("id") String id,
      @JsonProperty("enforceSchema") Boolean enforceSchema,
      @JsonProperty("dateFormats") List<String> dateFormats,
      @JsonProperty("params") MultivaluedMap<String, String> params,
      @JsonProperty("bufferDocsForSolr") Boolean bufferDocsForSolr)
  {
    super(id);

    if (enforceSchema != null) {
      this.enforceSchema = enforceSchema;
    } else {
      this.enforceSchema = false;
    }

    if (dateFormats != null) {
      // Wraps the caller's list instead of copying it. Later changes the caller makes to that list
      // stay visible through getDateFormats, while any change attempted through the getter throws
      // UnsupportedOperationException.
      this.dateFormats = Collections.unmodifiableList(dateFormats);
    } else {
      this.dateFormats = Collections.emptyList();
    }

    // Unlike the list, the parameters are copied into a new map, so the caller's map can change
    // afterwards without affecting this config. The copy itself stays mutable through getParams.
    this.params = new MultivaluedMapImpl();
    if (params != null) {
      this.params.putAll(params);
    }

    if (bufferDocsForSolr == null) {
      this.bufferDocsForSolr = false;
    } else {
      this.bufferDocsForSolr = bufferDocsForSolr.booleanValue();
    }
  }

  @JsonProperty("enforceSchema")
  public boolean getEnforceSchema() {
    return enforceSchema;
  }

  @JsonProperty("dateFormats")
  public List<String> getDateFormats() {
    return dateFormats;
  }

  @JsonProperty("params")
  public MultivaluedMap<String, String> getParams() {
    return params;
  }

  @JsonProperty("bufferDocsForSolr")
  public boolean getBufferDocsForSolr() {
    return bufferDocsForSolr;
  }

}
