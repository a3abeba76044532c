/*
 * Contract for one processing step: init prepares it, then process handles each message, writing
 * results to the collector and reporting through the callback.
 */
package com.ixsadex.apollojj.pipeline;

public interface Stage<M, E extends PipelineExchange<M>, SC extends StageConfig> {
  String getPipelineType();

  Class<SC> getStageConfigClass();

  void init() throws Exception;

  void process(M next, PipelineContext pipelineContext, SC stageConfig,
      PipelineCollector<M> writer, StageCallback<M> callback) throws Exception;
}
