/*
 * Acts as a pass-through index stage. process returns the very document it received, without
 * reading the context, the config or the callback. getStageConfigClass names
 * CamelEscapeRouteConfig as the config type for this stage.
 */
package com.ixsadex.apollojj.pipeline.index.stages.route;

import com.ixsadex.apollojj.common.pipeline.PipelineDocument;
import com.ixsadex.apollojj.pipeline.PipelineContext;
import com.ixsadex.apollojj.pipeline.StageCallback;
import com.ixsadex.apollojj.pipeline.index.SimpleIndexStage;
import com.ixsadex.apollojj.pipeline.index.config.route.CamelEscapeRouteConfig;
import com.ixsadex.apollojj.pipeline.stages.Stage;

/**
 * Input/Output mechanism to use another camel route in Apollo; currently passes documents through unchanged
 */

@Stage
public class CamelEscapeRouteStage extends SimpleIndexStage<CamelEscapeRouteConfig> {

    @Override
    public PipelineDocument process(PipelineContext context, CamelEscapeRouteConfig config, PipelineDocument message, StageCallback<PipelineDocument> callback) throws Exception {
        // The same instance goes on to the next stage, so any changes made earlier in the pipeline
        // reach it unchanged.
        return message;
    }

    @Override
    public Class<CamelEscapeRouteConfig> getStageConfigClass() {
        return CamelEscapeRouteConfig.class;
    }
}
