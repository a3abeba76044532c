/*
 * Configures the base pipeline cache for index pipelines under /index-pipelines, the same path
 * that IndexPipelineStore hands to its base, with the shared Curator component, metrics and
 * mapper.
 */
package com.ixsadex.apollojj.pipeline.index;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollojj.component.CuratorComponent;
import com.ixsadex.apollojj.pipeline.PipelineCache;
import com.netflix.governator.annotations.AutoBindSingleton;

import org.codehaus.jackson.map.ObjectMapper;

@Singleton
@AutoBindSingleton
public class IndexPipelineCache extends PipelineCache {
  public static final String STORE_PATH = "/index-pipelines";

  @Inject
  public IndexPipelineCache(CuratorComponent curator, MetricRegistry metrics, ObjectMapper mapper) {
    super(STORE_PATH, curator, metrics, mapper);
  }
}
