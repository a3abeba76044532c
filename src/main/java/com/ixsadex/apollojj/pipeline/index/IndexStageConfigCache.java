/*
 * Caches index stage configs from IndexStageConfigStore's path, so the store and the cache share
 * one location. shutdown is overridden only to carry PreDestroy, which makes the container call
 * the base shutdown when the singleton is destroyed.
 */
package com.ixsadex.apollojj.pipeline.index;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollojj.component.CuratorComponent;
import com.ixsadex.apollojj.pipeline.StageConfigCache;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.IOException;

import javax.annotation.PreDestroy;

import org.codehaus.jackson.map.ObjectMapper;

@Singleton
@AutoBindSingleton
public class IndexStageConfigCache extends StageConfigCache {
  @Inject
  public IndexStageConfigCache(CuratorComponent curator, MetricRegistry metrics, ObjectMapper mapper) {
    super(IndexStageConfigStore.STORE_PATH, curator, metrics, mapper);
  }

  @PreDestroy
  @Override
  public void shutdown() throws IOException {
    super.shutdown();
  }
}
