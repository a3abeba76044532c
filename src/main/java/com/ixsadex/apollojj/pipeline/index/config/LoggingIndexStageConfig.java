/*
 * Configuration for a stage that passes each document through unchanged and logs it, built by
 * Jackson from JSON tagged "index-logging"; the id goes to StageConfig and its only own setting is
 * the detailed flag.
 */
package com.ixsadex.apollojj.pipeline.index.config;

import com.ixsadex.apollojj.pipeline.StageConfig;
import com.ixsadex.apollojj.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollojj.pipeline.schema.Annotations.SchemaProperty;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName("index-logging")
@Schema(type = "index-logging",
        title = "Logger",
        description = "A stage that simply passes a document unchanged and logs it")
public class LoggingIndexStageConfig extends StageConfig
{
  /**
   * Boxed, so it is null when the JSON omits "detailed"; the schema default of false is not
   * applied by the constructor.
   */
  @SchemaProperty(title = "Detailed Logging", defaultValue = "false")
  private final Boolean detailed;

  @JsonCreator
  public LoggingIndexStageConfig(@JsonProperty("id") String id,
                                 @JsonProperty("detailed") Boolean detailed)
  {
    super(id);
    this.detailed = detailed;
  }

  @JsonProperty("detailed")
  public Boolean getDetailed()
  {
    return this.detailed;
  }
}
