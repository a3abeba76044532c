/*
 * Specializes ItemCache for Pipeline definitions under storePath, supplying a Jackson reader that
 * decodes each stored item as a Pipeline.
 */
package com.ixsadex.apollojj.pipeline;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollojj.component.CuratorComponent;
import com.ixsadex.apollojj.component.ItemCache;
import com.ixsadex.apollojj.store.ItemReaders;

import org.codehaus.jackson.map.ObjectMapper;

public class PipelineCache extends ItemCache<Pipeline> {
  public PipelineCache(String storePath, CuratorComponent curator, MetricRegistry metrics, ObjectMapper mapper) {
    super(curator, metrics, storePath, ItemReaders.newJacksonReader(mapper, Pipeline.class));
  }
}
