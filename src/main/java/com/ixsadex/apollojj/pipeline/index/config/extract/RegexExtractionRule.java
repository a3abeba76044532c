/*
 * Holds one regex extraction rule. The pattern text from JSON is compiled once at construction
 * through SchemaValidator.parseRegex, which is given the field name "pattern" and may throw
 * RESTValidationError, so every later match reuses the same compiled Pattern.
 */
package com.ixsadex.apollojj.pipeline.index.config.extract;

import com.ixsadex.apollojj.pipeline.schema.Annotations.IntegerProperty;
import com.ixsadex.apollojj.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollojj.pipeline.schema.validation.RESTValidationError;
import com.ixsadex.apollojj.pipeline.schema.validation.SchemaValidator;

import java.util.List;
import java.util.regex.Pattern;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class RegexExtractionRule extends ExtractionRule
{
  @SchemaProperty(title = "Regex Pattern", required = true)
  public final Pattern pattern;

  /**
   * Stored as given and may be null when omitted.
   */
  @SchemaProperty(title = "Annotation Name", name = "annotateAs")
  public final String annotateAs;

  /**
   * May be null when omitted; the minimum of 0 and default of 0 are schema metadata, not enforced
   * by the constructor.
   */
  @SchemaProperty(title = "Regex Capture Group", hints = "advanced", defaultValue = "0")
  @IntegerProperty(minimum = 0L)
  public final Integer group;

  @JsonCreator
  public RegexExtractionRule(@JsonProperty("source") List<String> source,
                             @JsonProperty("target") String target,
                             @JsonProperty("pattern") String pattern,
                             @JsonProperty("annotateAs") String annotateAs,
                             @JsonProperty("group") Integer group)
    throws RESTValidationError
  {
    super(source, target);
    this.pattern = SchemaValidator.parseRegex("pattern", pattern);
    this.annotateAs = annotateAs;
    this.group = group;
  }
}
