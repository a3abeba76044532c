/*
 * Configuration for the gazetteer lookup stage, read by Jackson from JSON tagged
 * "lookup-extractor": an id passed to StageConfig plus a list of LookupExtractionRule, each naming
 * sources, a target and the entity lists to look up.
 */
package com.ixsadex.apollojj.pipeline.index.config.extract;

import com.ixsadex.apollojj.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollojj.pipeline.schema.Annotations.SchemaProperty;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName("lookup-extractor")
@Schema(type = "lookup-extractor",
        title = "Gazetteer Lookup Extractor",
        description = "This stage allows you to extract entities using pre-defined " +
                "gazetteers")
public class LookupExtractionConfig extends ExtractionStageConfig<LookupExtractionRule> {

  @SchemaProperty(title = "Extraction Rules")
  private final List<LookupExtractionRule> rules;

  @JsonCreator
  public LookupExtractionConfig(@JsonProperty("id") String id,
                                @JsonProperty("rules") List<LookupExtractionRule> rules) {
    super(id);
    // Kept as a read-only view; a missing "rules" property arrives as null and makes this throw
    // NullPointerException.
    this.rules = Collections.unmodifiableList(rules);
  }

  @Override
  @JsonProperty("rules")
  public List<LookupExtractionRule> getRules() {
    return this.rules;
  }
}
