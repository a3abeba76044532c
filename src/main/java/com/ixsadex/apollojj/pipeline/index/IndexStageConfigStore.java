/*
 * Configures the base stage-config store for index stages under /index-stages.
 * IndexStageConfigCache takes its path from this STORE_PATH, and the registrars and
 * IndexCamelPipeline are injected with this store.
 */
package com.ixsadex.apollojj.pipeline.index;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollojj.component.CuratorComponent;
import com.ixsadex.apollojj.pipeline.StageConfigStore;
import com.netflix.governator.annotations.AutoBindSingleton;

import org.codehaus.jackson.map.ObjectMapper;

@Singleton
@AutoBindSingleton
public class IndexStageConfigStore extends StageConfigStore {
  public static final String STORE_PATH = "/index-stages";

  @Inject
  public IndexStageConfigStore(CuratorComponent curator, MetricRegistry metrics, ObjectMapper mapper) {
    super(STORE_PATH, curator, metrics, mapper);
  }
}
