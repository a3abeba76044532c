/*
 * Holds the script of a stage that runs JavaScript on documents. Jackson builds it from the "id"
 * and "script" properties and writes the script back through the getter. The script is stored as
 * given, without any check, so it may be null even though the schema marks it as required.
 */
package com.ixsadex.apollojj.pipeline.index.config.transform;

import com.ixsadex.apollojj.pipeline.StageConfig;
import com.ixsadex.apollojj.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollojj.pipeline.schema.Annotations.SchemaProperty;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

@Schema(type = "javascript-index", title = "Javascript", description = "This stage allows running arbitrary Javascript on the documents")
@JsonTypeName("javascript-index")
public class JavascriptConfig extends StageConfig {

  @SchemaProperty(title = "Script Body", required=true, hints={"lengthy", "code", "javascript"})
  private final String script;

  @JsonCreator
  public JavascriptConfig(@JsonProperty("id") String id, @JsonProperty("script") String script) {
    super(id);
    this.script = script;
  }

  @JsonProperty("script")
  public String getScript() {
    return script;
  }

}
