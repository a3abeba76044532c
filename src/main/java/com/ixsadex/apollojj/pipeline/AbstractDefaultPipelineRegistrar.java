/*
 * Seeds the stage-config and pipeline stores with the defaults a subclass supplies, writing each
 * one at version 0 only when no item with its id exists. init stores all stage configs before any
 * pipeline. Store failures on writing are logged and skipped, so one bad item does not stop the
 * rest.
 */
package com.ixsadex.apollojj.pipeline;

import com.ixsadex.apollojj.component.ItemReadStore;
import com.ixsadex.apollojj.component.ItemStoreException;
import com.ixsadex.apollojj.pipeline.schema.validation.SchemaValidator;

import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDefaultPipelineRegistrar {

  /**
   * Created per instance from getClass(), so log lines carry the concrete subclass name.
   */
  private final Logger LOG = LoggerFactory.getLogger(this.getClass());
  protected final StageConfigStore stageStore;
  protected final PipelineStore pipelineStore;
  protected final SchemaValidator schemaValidator;

  public AbstractDefaultPipelineRegistrar(PipelineStore pipelineStore, StageConfigStore stageStore, ObjectMapper mapper) {
    this.pipelineStore = pipelineStore;
    this.stageStore = stageStore;
    // The validator built from the mapper is used only by unsafeNewDefaultStageConfig.
    this.schemaValidator = new SchemaValidator(mapper);

  }

  protected abstract List<? extends StageConfig> stageConfigsToRegister();

  protected abstract List<Pipeline> pipelinesToRegister();

  public void init() {
    for (StageConfig stageConfig : stageConfigsToRegister()) {
      registerStageConfigIfNecessary(stageConfig);
    }

    for (Pipeline pipeline : pipelinesToRegister()) {
      registerPipelineIfNecessary(pipeline);
    }
  }

  /**
   * A config without an id is skipped without a log line. An existing stored config is never
   * overwritten, so values already in the store keep priority over these defaults.
   */
  protected void registerStageConfigIfNecessary(StageConfig newConfig) {
    try {
      if (newConfig.getId().isPresent()) {
        ItemReadStore.ItemAndVersion<StageConfig> storedConfig = stageStore.getItem(newConfig.getId().get());
        if (!storedConfig.isPresent()) {
          stageStore.putItem(newConfig.getId().get(), newConfig, 0);
        }
      }
    } catch (ItemStoreException e) {
      LOG.warn("Could not create an instance of stage '" + newConfig + "':", e);
    }
  }

  /**
   * Unlike stage configs, the existence check here sits outside the try, so only the write's
   * ItemStoreException is logged and swallowed.
   */
  protected void registerPipelineIfNecessary(Pipeline pipeline) {
    if (!pipelineStore.getItem(pipeline.getId()).isPresent()) {
      try {
        pipelineStore.putItem(pipeline.getId(), pipeline, 0);
      } catch (ItemStoreException e) {
        LOG.warn("Could not create the '" + pipeline.getId() + "' pipeline", e);
      }
    }
  }

  /**
   * Any exception from building the default config is rethrown unchecked, so callers need no
   * exception handling but get a failure at runtime.
   */
  protected StageConfig unsafeNewDefaultStageConfig(Class<? extends StageConfig> clazz) {
    try {
      return schemaValidator.newDefaultStageConfig(clazz);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }


}
