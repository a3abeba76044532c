/*
 * Cache of stage configs kept under the given store path: the constructor hands the Curator
 * component, metrics and path to ItemCache with a Jackson reader for StageConfig, whose "type"
 * property picks the concrete config subclass when an item is read.
 */
package com.ixsadex.apollojj.pipeline;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollojj.component.CuratorComponent;
import com.ixsadex.apollojj.component.ItemCache;
import com.ixsadex.apollojj.store.ItemReaders;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A cache of stage configs.
 *
 */
public abstract class StageConfigCache extends ItemCache<StageConfig> {
  
  private final static Logger LOG = LoggerFactory.getLogger(StageConfigCache.class);

  public StageConfigCache(String storePath, CuratorComponent curator, MetricRegistry metrics, ObjectMapper mapper) {
    super(curator, metrics, storePath, ItemReaders.newJacksonReader(mapper, StageConfig.class));
  }
  
}
