/*
 * Defines the pipeline error types, each registered under component PIP with codes 0 to 5 when the
 * class is loaded.
 */
package com.ixsadex.apollojj.pipeline;

import com.ixsadex.apollojj.common.error.ErrorType;

public class PipelineErrors {
  public static final String COMPONENT = "PIP";

  public static final ErrorType Unknown = register(0, "An unknown Pipeline error occurred");
  public static final ErrorType UnknownStage = register(1, "Unknown Stage reference");
  public static final ErrorType UnknownStageType = register(2, "Unknown Stage type");
  public static final ErrorType UnknownPipeline = register(3, "Unknown Pipeline");
  public static final ErrorType PipelineInitError = register(4, "Pipeline initialization error");
  public static final ErrorType PipelineRuntimeError = register(5, "Pipeline runtime error");

  /**
   * Binds COMPONENT so each constant supplies only its code and message.
   */
  private static ErrorType register(int code, String message) {
    return ErrorType.register(COMPONENT, code, message);
  }
}
