/*
 * Base class for index stages. It fixes the message type to PipelineDocument and the exchange to
 * IndexPipelineExchange, reports the index pipeline type, and exposes the current document to
 * conditional scripts.
 */
package com.ixsadex.apollojj.pipeline.index;

import com.ixsadex.apollojj.common.pipeline.PipelineDocument;
import com.ixsadex.apollojj.pipeline.AbstractStage;
import com.ixsadex.apollojj.pipeline.PipelineContext;
import com.ixsadex.apollojj.pipeline.StageConfig;

import java.util.HashMap;
import java.util.Map;

public abstract class IndexStage<SC extends StageConfig> extends AbstractStage<PipelineDocument, IndexPipelineExchange, SC>
  implements IIndexStage<IndexPipelineExchange, SC> {

  protected IndexStage() {
    super(IndexPipelineExchange.class);
  }

  @Override
  public String getPipelineType() {
    return IndexCamelPipeline.INDEX_PIPELINE_TYPE;
  }

  @Override
  protected Map<String, Object> getConditionalScriptContext(PipelineDocument entity, PipelineContext context) {
    // A fresh map on each call, holding only the document under doc; the pipeline context is not
    // put into it.
    Map<String, Object> res = new HashMap<>();
    res.put("doc", entity);  // canonical property available in scripts

    return res;
  }
}
