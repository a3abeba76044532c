/*
 * Shared base for extraction rules: the fields to read from and the field to write to, fixed at
 * construction.
 */
package com.ixsadex.apollojj.pipeline.index.config.extract;

import com.ixsadex.apollojj.pipeline.schema.Annotations.SchemaProperty;

import java.util.Collections;
import java.util.List;

public abstract class ExtractionRule {

  @SchemaProperty(title = "Source Fields")
  public final List<String> source;

  @SchemaProperty(title = "Target Field")
  public final String target;

  /**
   * A null source list throws NullPointerException when wrapped; target may be null.
   */
  public ExtractionRule(List<String> source, String target) {
    this.source = Collections.unmodifiableList(source);
    this.target = target;
  }
}
