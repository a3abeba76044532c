/*
 * Configuration for the regular-expression extraction stage, read by Jackson from JSON tagged
 * "regex-extractor": an id passed to StageConfig and a list of RegexExtractionRule.
 */
package com.ixsadex.apollojj.pipeline.index.config.extract;

import com.ixsadex.apollojj.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollojj.pipeline.schema.Annotations.SchemaProperty;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName("regex-extractor")
@Schema(type = "regex-extractor",
        title = "Regular Expression Extractor",
        description = "This stage allows you to extract text using regular expressions")
public class RegexExtractionConfig extends ExtractionStageConfig<RegexExtractionRule> {

  @SchemaProperty(title = "Regex Rules")
  private final List<RegexExtractionRule> rules;

  @JsonCreator
  public RegexExtractionConfig(@JsonProperty("id") String id,
                               @JsonProperty("rules") List<RegexExtractionRule> rules) {
    super(id);
    // Kept as a read-only view; null rules, as from a missing "rules" property, throw
    // NullPointerException here.
    this.rules = Collections.unmodifiableList(rules);
  }

  @Override
  @JsonProperty("rules")
  public List<RegexExtractionRule> getRules() {
    return this.rules;
  }
}
