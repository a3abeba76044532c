/*
 * Adapts the collector-based process of IndexStage to a per-document form: subclasses implement
 * the four-argument process, which takes one document and returns the one to pass on, and the
 * collector override writes that result. getPipelineType ties every subclass to the index
 * pipeline.
 */
package com.ixsadex.apollojj.pipeline.index;

import com.ixsadex.apollojj.common.pipeline.PipelineDocument;
import com.ixsadex.apollojj.pipeline.PipelineCollector;
import com.ixsadex.apollojj.pipeline.PipelineContext;
import com.ixsadex.apollojj.pipeline.StageCallback;
import com.ixsadex.apollojj.pipeline.StageConfig;

public abstract class SimpleIndexStage<SC extends StageConfig> extends IndexStage<SC>
{
  protected SimpleIndexStage()
  {
    super();
  }

  /**
   * Takes the context first and the document third, unlike the collector form. Return null to drop
   * the document; a thrown exception propagates before anything is written.
   */
  public abstract PipelineDocument process(PipelineContext context, SC configuration,
                                           PipelineDocument doc, StageCallback<PipelineDocument> stageCallback)
    throws Exception;

  @Override
  public String getPipelineType() {
    return IndexCamelPipeline.INDEX_PIPELINE_TYPE;
  }

  @Override
  public void process(PipelineDocument doc, PipelineContext context,
                      SC config, PipelineCollector<PipelineDocument> collector,
                      StageCallback<PipelineDocument> stageCallback) throws Exception {
    // Each input document yields at most one write: a null from the one-document process discards
    // the document.
    doc = process(context, config, doc, stageCallback);
    if (doc != null) {
      collector.write(doc);
    }
  }
}
