/*
 * Base stage configuration whose type parameter fixes which ExtractionRule subclass getRules
 * returns.
 */
package com.ixsadex.apollojj.pipeline.index.config.extract;

import com.ixsadex.apollojj.pipeline.StageConfig;

import java.util.List;

public abstract class ExtractionStageConfig<T extends ExtractionRule> extends StageConfig {

  public ExtractionStageConfig(String id) {
    super(id);
  }

  public abstract List<T> getRules();
}
