/*
 * Pipeline definition mapped to and from JSON: an optional id plus an ordered, read-only list of
 * stage configs.
 */
package com.ixsadex.apollojj.pipeline;

import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class Pipeline {
  /**
   * Unique identifier
   */
  @JsonIgnore
  public final Optional<String> id;
  /**
   * List of stage configs
   */
  public final List<StageConfig> stages;

  /**
   * A null stages list becomes an empty list. A non-null one is wrapped in a read-only view, not
   * copied, so later changes to the caller's list show through.
   */
  @JsonCreator
  public Pipeline(@JsonProperty("id") String id,
      @JsonProperty("stages") List<? extends StageConfig> stages) {
    this.id = Optional.fromNullable(id);
    if (stages != null) {
      this.stages = Collections.unmodifiableList(stages);
    } else {
      this.stages = Collections.emptyList();
    }
  }

  /**
   * Builds a pipeline with no stages.
   */
  public Pipeline(String id) {
    this(id, new ArrayList<StageConfig>());
  }

  /**
   * Keeps the same stages list and changes only the id.
   */
  public Pipeline newId(String id) {
    return new Pipeline(id, stages);
  }

  /**
   * Guava's Optional.get throws IllegalStateException when the pipeline has no id.
   */
  @JsonProperty("id")
  public String getId() {
    return id.get();
  }

  public List<StageConfig> getStages() {
    return stages;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;

    Pipeline pipeline = (Pipeline) o;

    if (!id.equals(pipeline.id))
      return false;
    if (!stages.equals(pipeline.stages))
      return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = id.hashCode();
    result = 31 * result + stages.hashCode();
    return result;
  }
}
