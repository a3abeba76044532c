/*
 * Configures a stage whose schema says it writes the query params to the log; its one setting is a
 * flag for detailed output, carried through Jackson's constructor and getter.
 */
package com.ixsadex.apollojj.pipeline.query.config;

import com.ixsadex.apollojj.pipeline.StageConfig;
import com.ixsadex.apollojj.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollojj.pipeline.schema.Annotations.SchemaProperty;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName("query-logging")
@Schema(type="query-logging",
        title = "Logging",
        description = "This stage simply writes out the query params to the log")
public class LoggingQueryStageConfig extends StageConfig {

    /**
     * Boxed Boolean, so a missing property stays null here; this class does not fill in the schema
     * default of false.
     */
    @SchemaProperty(title="Detailed Logging", defaultValue = "false")
    private final Boolean detailed;

    @JsonCreator
    public LoggingQueryStageConfig(@JsonProperty("id") String id, @JsonProperty("detailed") Boolean detailed) {
        super(id);
        this.detailed = detailed;
    }

    @JsonProperty("detailed")
    public Boolean getDetailed() {
        return detailed;
    }

}
