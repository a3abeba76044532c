/*
 * Fixes the generic exchange to PipelineDocument, passing the callback, metrics and any number of
 * documents straight to the base. IndexStage and IndexCamelPipeline use it as their exchange type.
 */
package com.ixsadex.apollojj.pipeline.index;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollojj.common.pipeline.PipelineDocument;
import com.ixsadex.apollojj.pipeline.AbstractPipelineExchange;
import com.ixsadex.apollojj.pipeline.StageCallback;

public class IndexPipelineExchange extends AbstractPipelineExchange<PipelineDocument> {

  public IndexPipelineExchange(StageCallback<PipelineDocument> callback, MetricRegistry metrics, PipelineDocument ... documents) {
    super(callback, metrics, documents);
  }
}
