/*
 * Adds the write side to the read store: items are serialized by the injected ItemWriter under a
 * timer, and the putItem and deleteItem overloads fill in defaults, a fresh params map and a
 * version of -1, before reaching the five-argument putItem and three-argument deleteItem. The
 * four-argument putItem combines a create attempt and an update.
 */
package com.ixsadex.apollojj.component;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.ixsadex.apollojj.store.ItemReader;
import com.ixsadex.apollojj.store.ItemWriter;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractItemStore<T> extends AbstractItemReadStore<T> implements ItemWriteStore<T>  {

  protected String storePath;

  /**
   * Named after the concrete subclass, so each store type has its own put, not-found and serialize
   * metrics.
   */
  protected final Timer putItemTimer;
  protected final Meter notFound;
  protected final Timer serializeTimer;
  protected final ItemWriter<T> itemWriter;

  public AbstractItemStore(String storePath, MetricRegistry metricRegistry, ItemReader<T> itemReader, ItemWriter<T> itemWriter) {
    super(metricRegistry, storePath, itemReader);
    this.storePath = storePath;

    putItemTimer = this.metricRegistry.timer(MetricRegistry.name(getClass(), "putItem"));
    notFound = this.metricRegistry.meter(MetricRegistry.name(getClass(), "notFound"));
    serializeTimer = this.metricRegistry.timer(MetricRegistry.name(getClass(), "serialize"));
    this.itemWriter = itemWriter;
  }

  /**
   * Any writer failure, checked or not, becomes a serialization exception naming the item through
   * its toString; the timer stops in both cases.
   */
  protected byte[] asBytes(T item) throws ItemStoreException.ItemSerializationException {
    final Timer.Context timer = serializeTimer.time();
    try {
      return itemWriter.write(item);
    } catch (Exception e) {
      throw new ItemStoreException.ItemSerializationException("Could not serialize item '" + item + "'", e);
    } finally {
      timer.stop();
    }
  }

  // PUT parent item
  @Override
  public int putItem(String id, T item) throws ItemStoreException {
    // A version of -1 is passed when the caller gives none.
    return putItem(id, new HashMap<String, Object>(), item, -1);
  }

  @Override
  public int putItem(String id, T item, int version) throws ItemStoreException {
    return putItem(id, new HashMap<String, Object>(), item, version);
  }

  // PUT child item
  @Override
  public int putItem(String id, Map<String, Object> uriParams, T item) throws ItemStoreException {
    return putItem(id, uriParams, item, -1);
  }

  // try to create first; on a version conflict, update with the given version
  @Override
  public int putItem(final String id, final Map<String, Object> uriParams, final T item, int version) throws ItemStoreException {
    // The create attempt ignores the caller's version, which is used only on the update retry; any
    // exception other than a version conflict propagates from the first call.
    try {
      return putItem(id, uriParams, item, -99, true);
    } catch (ItemStoreException.ItemVersionException e) {
      return putItem(id, uriParams, item, version, false);
    }
  }

  @Override
  public int putItem(String id, T item, int version, boolean create) throws ItemStoreException {
    return putItem(id, new HashMap<String, Object>(), item, version, create);
  }

  @Override
  public boolean deleteItem(String id) throws ItemStoreException {
    return deleteItem(id, new HashMap<String, Object>());
  }

  @Override
  public boolean deleteItem(String id, int version) throws ItemStoreException {
    return deleteItem(id, new HashMap<String, Object>(), version);
  }

  @Override
  public boolean deleteItem(String id, Map<String, Object> uriParams) throws ItemStoreException {
    return deleteItem(id, uriParams, -1);
  }

  @Override
  public void deleteAllItems() throws ItemStoreException {
    deleteAllItems(new HashMap<String, Object>());
  }

}
