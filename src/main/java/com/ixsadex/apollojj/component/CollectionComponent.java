/*
 * Exposes read-only lookups of Collection records kept under the "/collections" path. The
 * ItemCache base class is given that path and a Jackson reader for the Collection class. Each
 * method hands its work to the base class and at most reshapes the result.
 */
package com.ixsadex.apollojj.component;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollojj.common.models.Collection;
import com.ixsadex.apollojj.solr.client.SolrAPIException;
import com.ixsadex.apollojj.store.ItemReaders;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton
@Singleton
public class CollectionComponent extends ItemCache<Collection> {
  private static final Logger log = LoggerFactory.getLogger(CollectionComponent.class);

  @Inject
  public CollectionComponent(CuratorComponent curator, MetricRegistry metricRegistry, ObjectMapper mapper) {
    super(curator, metricRegistry, "/collections", ItemReaders.newJacksonReader(mapper, Collection.class));
  }

  public java.util.Collection<Collection> listCollections() throws IOException {
    return super.getItems();
  }

  /**
   * Declares no checked exception, unlike the other lookups here.
   */
  public boolean hasCollection(String collectionId) {
    return super.hasItem(collectionId);
  }

  public Optional<Collection> getCollection(String id) throws IOException {
    // Unwraps the ItemAndVersion into a Guava Optional, so the stored version number is dropped.
    ItemReadStore.ItemAndVersion<Collection> iv = getItem(id);
    if(iv.isPresent())
      return Optional.of(iv.get());
    return Optional.absent();
  }

  public int getTotalCollectionCount() throws SolrAPIException, IOException {
    // The count is the size of the listItems result, not of getItems.
    return super.listItems().size();
  }

}
