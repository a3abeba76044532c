/*
 * Sink that a stage writes its output messages to, one at a time.
 */
package com.ixsadex.apollojj.pipeline;

public interface PipelineCollector<T> {
  void write(T message);
}
