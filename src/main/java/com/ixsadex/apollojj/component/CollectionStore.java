/*
 * Provides read and write access to Collection records under the "/collections" path, the same
 * path CollectionComponent reads. It does this by giving the ItemStore base a Jackson reader and
 * writer for the Collection class. CollectionManager performs its creates, overwrites and deletes
 * through it.
 */
package com.ixsadex.apollojj.component;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollojj.common.models.Collection;
import com.ixsadex.apollojj.store.ItemReaders;
import com.ixsadex.apollojj.store.ItemWriters;

import org.codehaus.jackson.map.ObjectMapper;

@Singleton
public class CollectionStore extends ItemStore<Collection> {
  @Inject
  public CollectionStore(CuratorComponent curator, MetricRegistry metricRegistry, ObjectMapper mapper) {
    super(curator, metricRegistry, "/collections",
            ItemReaders.newJacksonReader(mapper, Collection.class),
            ItemWriters.newJacksonWriter(mapper, Collection.class));
  }
}
