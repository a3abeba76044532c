/*
 * Hooks a stage runner calls for each message: report for status events, onComplete after
 * successful processing and onError on failure.
 */
package com.ixsadex.apollojj.pipeline;

public interface StageCallback<T> {
  /**
   * Ignores every event, and its onError does not rethrow, so under AbstractStage a failed message
   * is dropped and the loop continues with the next message.
   */
  public static final StageCallback<Object> DEFAULT = new StageCallback<Object>() {
    @Override
    public void report(Object message, String status, Stage stage, PipelineContext context,
        StageConfig stageConfig) {}

    @Override
    public void onComplete(Object message, Stage stage, PipelineContext context,
        StageConfig stageConfig) {}

    @Override
    public void onError(Object message, Stage stage, PipelineContext context,
        StageConfig stageConfig, Exception e) throws Exception {}

  };

  void report(T message, String status, Stage stage, PipelineContext context,
      StageConfig stageConfig);

  void onComplete(T message, Stage stage, PipelineContext context, StageConfig stageConfig);

  void onError(T message, Stage stage, PipelineContext context, StageConfig stageConfig,
      Exception e) throws Exception;
}
