/*
 * Registers one index pipeline, system_metrics.pipeline, holding a single stage config obtained
 * from unsafeNewDefaultStageConfig for the Solr index stage, and registers no standalone stage
 * configs.
 */
package com.ixsadex.apollojj.pipeline.index;

import com.google.inject.Inject;
import com.ixsadex.apollojj.pipeline.Pipeline;
import com.ixsadex.apollojj.pipeline.StageConfig;
import com.ixsadex.apollojj.pipeline.index.config.route.SolrIndexStageConfig;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;

@AutoBindSingleton
public class DefaultMetricPipelineRegistrar extends AbstractIndexPipelineRegistrar {
  
  @Inject
  public DefaultMetricPipelineRegistrar(IndexPipelineStore pipelineStore, IndexStageConfigStore stageStore, ObjectMapper mapper) {
    super(pipelineStore, stageStore, mapper);
  }

  @Override
  protected List<? extends StageConfig> stageConfigsToRegister() {
    return Collections.emptyList();
  }

  @Override
  protected List<Pipeline> pipelinesToRegister() {
    // Unlike the default registrar, this builds a new Pipeline and a new stage config on each
    // call.
    return Arrays.asList(
        new Pipeline("system_metrics.pipeline", Arrays.asList(unsafeNewDefaultStageConfig(SolrIndexStageConfig.class)))
    );
  }
}
