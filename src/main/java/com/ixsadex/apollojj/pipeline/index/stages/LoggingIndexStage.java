/*
 * Pass-through index stage that logs each document and returns it unchanged. It first reports the
 * document to the callback at level "info". It then logs either the document id alone or, when the
 * config asks for detail, a JSON rendering from the injected ObjectMapper followed by the
 * document's and context's string forms.
 */
package com.ixsadex.apollojj.pipeline.index.stages;

import com.google.inject.Inject;
import com.ixsadex.apollojj.common.pipeline.PipelineDocument;
import com.ixsadex.apollojj.pipeline.PipelineContext;
import com.ixsadex.apollojj.pipeline.StageCallback;
import com.ixsadex.apollojj.pipeline.index.SimpleIndexStage;
import com.ixsadex.apollojj.pipeline.index.config.LoggingIndexStageConfig;
import com.ixsadex.apollojj.pipeline.stages.Stage;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stage
public class LoggingIndexStage extends SimpleIndexStage<LoggingIndexStageConfig> {

  private static final Logger LOG = LoggerFactory.getLogger(LoggingIndexStage.class);

  private final ObjectMapper mapper;

  @Inject
  public LoggingIndexStage(final ObjectMapper mapper) {
    this.mapper = mapper;
  }

  @Override
  public PipelineDocument process(
      PipelineContext context, LoggingIndexStageConfig config,
      PipelineDocument message, StageCallback<PipelineDocument> callback)
      throws Exception
  {
    callback.report(message, "info", this, context, config);

    if (config.getDetailed()) {
      // A serialization failure here propagates out of process, since it declares throws
      // Exception, and the document is not returned.
      LOG.info("Formatted message: " + mapper.writeValueAsString(message));
      LOG.info("message: " + message + ", context: " + context);
    } else {
      LOG.info("message: " + message.getId());
    }

    // Returns the same instance it received, so later stages see exactly the object this stage
    // logged.
    return message;
  }

  @Override
  public Class<LoggingIndexStageConfig> getStageConfigClass() {
    return LoggingIndexStageConfig.class;
  }
}
