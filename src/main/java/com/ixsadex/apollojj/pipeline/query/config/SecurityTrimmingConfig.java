/*
 * Configures a security trimming stage that takes no settings beyond the id passed to the base
 * class, so Jackson can build it from an id alone.
 */
package com.ixsadex.apollojj.pipeline.query.config;

import com.ixsadex.apollojj.pipeline.StageConfig;
import com.ixsadex.apollojj.pipeline.schema.Annotations.Schema;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName("security-trimming")
@Schema(type="security-trimming", title = "Security Trimming", description = "Apply connectors security trimming")
public class SecurityTrimmingConfig extends StageConfig {

    @JsonCreator
    public SecurityTrimmingConfig(@JsonProperty("id") String id) {
        super(id);
    }
}
