/*
 * Narrows the generic stage type to stages that carry PipelineDocument messages, leaving the
 * exchange and stage-config types to implementers.
 */
package com.ixsadex.apollojj.pipeline.index;

import com.ixsadex.apollojj.common.pipeline.PipelineDocument;
import com.ixsadex.apollojj.pipeline.PipelineExchange;
import com.ixsadex.apollojj.pipeline.Stage;
import com.ixsadex.apollojj.pipeline.StageConfig;

public interface IIndexStage<T extends PipelineExchange<PipelineDocument>, SC extends StageConfig> extends Stage<PipelineDocument, T, SC> {
}
