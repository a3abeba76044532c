/*
 * Holds the two route URIs of a stage that sends documents out to an external route and takes them
 * back in. Jackson reads and writes both URIs under the shared key constants. The values are
 * stored exactly as given, with no check and no default.
 */
package com.ixsadex.apollojj.pipeline.index.config.route;

import com.ixsadex.apollojj.pipeline.StageConfig;
import com.ixsadex.apollojj.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollojj.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollojj.pipeline.schema.Annotations.StringProperty;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName("camel")
@Schema(type = "camel", title = "Apache Camel Pipeline",
description = "This stage allows you to invoke Apache Camel pipelines.")
public class CamelEscapeRouteConfig extends StageConfig  {

  /**
   * The schema annotations, the constructor parameters and the getters all use these constants, so
   * changing one string renames the property everywhere at once.
   */
  private static final String ESCAPE_URI = "escapeUri";
  private static final String RETURN_URI = "returnUri";

  @SchemaProperty(title = "Escape Route URI", name=ESCAPE_URI)
  @StringProperty(format = "uri")
  private final String escapeUri;

  @SchemaProperty(title = "Return Route URI", name=RETURN_URI)
  @StringProperty(format = "uri")
  private final String returnUri;

  @JsonCreator
  public CamelEscapeRouteConfig(@JsonProperty("id") String id, @JsonProperty(ESCAPE_URI) String escapeUri,
      @JsonProperty(RETURN_URI) String returnUri)
  {
    super(id);
    this.escapeUri = escapeUri;
    this.returnUri = returnUri;
  }

  @JsonProperty(ESCAPE_URI)
  public String getEscapeUri() {
    return escapeUri;
  }

  @JsonProperty(RETURN_URI)
  public String getReturnUri() {
    return returnUri;
  }

}
