/*
 * Narrows the generic pipeline stage to one whose payload is a query request-and-response pair,
 * leaving the exchange and config types open.
 */
package com.ixsadex.apollojj.pipeline.query;

import com.ixsadex.apollojj.pipeline.PipelineExchange;
import com.ixsadex.apollojj.pipeline.Stage;
import com.ixsadex.apollojj.pipeline.StageConfig;

public interface IQueryStage<T extends PipelineExchange<QueryRequestAndResponse>, SC extends StageConfig> extends Stage<QueryRequestAndResponse, T, SC>
{
}
