/*
 * Abstract ItemStore for Pipeline definitions under storePath. The Jackson reader and writer are
 * built from the same mapper, so stored items round-trip as JSON.
 */
package com.ixsadex.apollojj.pipeline;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollojj.component.CuratorComponent;
import com.ixsadex.apollojj.component.ItemStore;
import com.ixsadex.apollojj.store.ItemReaders;
import com.ixsadex.apollojj.store.ItemWriters;

import org.codehaus.jackson.map.ObjectMapper;

public abstract class PipelineStore extends ItemStore<Pipeline> {
  public PipelineStore(String storePath, CuratorComponent curator, MetricRegistry metrics, ObjectMapper mapper) {
    super(curator, metrics, storePath, ItemReaders.newJacksonReader(mapper, Pipeline.class), ItemWriters
        .newJacksonWriter(mapper, Pipeline.class));
  }
}
