/*
 * Contract for registering stages and looking one up by its stage config, as an Optional.
 */
package com.ixsadex.apollojj.pipeline;

import com.google.common.base.Optional;

public interface StageRegistry<T extends AbstractStage> {
  void registerStage(T stage);
  Optional<T> getStage(StageConfig stageConfig);
}
