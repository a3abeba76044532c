/*
 * Configures the base pipeline store for index pipelines under /index-pipelines with the Curator
 * component, metrics and mapper. IndexPipelineCache uses the same path, and both registrars are
 * injected with this store.
 */
package com.ixsadex.apollojj.pipeline.index;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollojj.component.CuratorComponent;
import com.ixsadex.apollojj.pipeline.PipelineStore;
import com.netflix.governator.annotations.AutoBindSingleton;

import org.codehaus.jackson.map.ObjectMapper;

@Singleton
@AutoBindSingleton
public class IndexPipelineStore extends PipelineStore {
  public static final String STORE_PATH = "/index-pipelines";

  @Inject
  public IndexPipelineStore(CuratorComponent curator, MetricRegistry metrics, ObjectMapper mapper) {
    super(STORE_PATH, curator, metrics, mapper);
  }
}
