/*
 * Holds the script text for a stage that its schema describes as manipulating the request with
 * Javascript. Jackson builds it from the id and script properties and reads the script back
 * through the getter.
 */
package com.ixsadex.apollojj.pipeline.query.config;

import com.ixsadex.apollojj.pipeline.StageConfig;
import com.ixsadex.apollojj.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollojj.pipeline.schema.Annotations.SchemaProperty;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName("javascript-query")
@Schema(type="javascript-query",
        title = "Javascript",
        description = "Manipulate the request using Javascript")
public class JavascriptQueryConfig extends StageConfig {

    @SchemaProperty(title="Script Body",
            description = "One context variable 'request' is visible to the script",
            hints = { "lengthy", "code", "javascript" },
            required = true)
    private final String script;

    /**
     * The schema marks the script as required, but the constructor stores whatever arrives,
     * including null.
     */
    @JsonCreator
    public JavascriptQueryConfig(@JsonProperty("id") String id, @JsonProperty("script") String script) {
        super(id);
        this.script = script;
    }

    @JsonProperty("script")
    public String getScript() {
        return script;
    }

}
