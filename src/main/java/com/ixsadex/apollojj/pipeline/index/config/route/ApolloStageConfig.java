/*
 * Holds the settings of a stage that hands documents on to another pipeline, named by a pipeline
 * ID and a collection. Jackson builds it through the annotated constructor from the "id",
 * "pipeline" and "collection" properties and writes the same names back through the getters.
 * Neither value is checked or given a default, so either may be null.
 */
package com.ixsadex.apollojj.pipeline.index.config.route;

import com.ixsadex.apollojj.pipeline.StageConfig;
import com.ixsadex.apollojj.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollojj.pipeline.schema.Annotations.SchemaProperty;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName("apollo")
@Schema(type = "apollo", title = "Fusion Pipeline", description = "Call another Fusion pipeline")
public class ApolloStageConfig extends StageConfig {
  @SchemaProperty(title = "Collection" )
  protected final String collection;

  @SchemaProperty(title = "Pipeline ID" )
  protected final String pipeline;

  @JsonCreator
  public ApolloStageConfig(@JsonProperty("id") String id, @JsonProperty("pipeline") String pipeline,
                           @JsonProperty("collection") String collection)
  {
    super(id);
    this.pipeline = pipeline;
    this.collection = collection;
  }

  @JsonProperty("collection")
  public String getCollection() {
    return this.collection;
  }

  @JsonProperty("pipeline")
  public String getPipeline() {
    return pipeline;
  }
}
