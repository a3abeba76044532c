/*
 * Base read side of an item store: it turns stored bytes into items and builds per-item paths from
 * a template. getItem fetches raw bytes through getItemBytes, returns absent for missing or empty
 * ones and passes the rest to convert, which runs the injected ItemReader under a timer. getItems
 * chains listItems, hasItem and getItem for each id. Overloads without parameters pass a fresh
 * HashMap, since getPath writes the id into the map it is given.
 */
package com.ixsadex.apollojj.component;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.ixsadex.apollojj.store.ItemReader;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;

import org.codehaus.jackson.map.JsonMappingException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractItemReadStore<T> implements ItemReadStore<T> {
  public static final String CHARSET = "UTF-8";

  protected final Logger LOG = LoggerFactory.getLogger(getClass());

  protected final Timer deserializeTimer, getItemTimer, listItemsTimer;
  protected final String itemPath;
  protected final MetricRegistry metricRegistry;
  protected final ItemReader<T> itemReader;

  public AbstractItemReadStore(MetricRegistry metricRegistry, String storePath, ItemReader<T> itemReader) {
    this.metricRegistry = metricRegistry;
    itemPath = storePath + "/{_id}";
    // Metric names start with the concrete subclass, so each store type gets its own timers.
    deserializeTimer = this.metricRegistry.timer(MetricRegistry.name(getClass(), "deserialize"));
    getItemTimer = this.metricRegistry.timer(MetricRegistry.name(getClass(), "getItem"));
    listItemsTimer = this.metricRegistry.timer(MetricRegistry.name(getClass(), "listItems"));
    this.itemReader = itemReader;
  }

  @Override
  public boolean hasItem(String id) throws ItemStoreException {
    return hasItem(id, new HashMap<String, Object>());
  }

  @Override
  public ItemReadStore.ItemAndVersion<T> getItem(final String id) throws ItemStoreException {
    return getItem(id, new HashMap<String, Object>());
  }

  @Override
  public ItemReadStore.ItemAndVersion<T> getItem(final String id, final Map<String, Object> uriParams) throws ItemStoreException {
    final ItemReadStore.ItemAndVersion<byte[]> itemWithVersion = getItemBytes(id, uriParams);
    // An absent item, or an empty node such as a parent created for an item below it, returns
    // absent without calling the reader; the version and child flag are carried over from the byte
    // result.
    if(!itemWithVersion.isPresent() || itemWithVersion.get().length == 0) return ItemReadStore.ItemAndVersion.absent();

    final byte[] jsonBytes = itemWithVersion.get();
    try {
      // Any failure from convert, including its own deserialization exception, is logged and
      // rethrown wrapped with the id and params.
      T item = convert(jsonBytes);
      return ItemReadStore.ItemAndVersion.of(item, itemWithVersion.hasChildren(), itemWithVersion.version());
    } catch (Exception e) {
      LOG.error("Error deserializing item with id " + id + " and params " + uriParams + ": ", e);
      throw new ItemStoreException.ItemDeserializationException("Error deserializing item with id " + id + " and params " + uriParams + ": ", e);
    }
  }

  /**
   * A JsonMappingException becomes a deserialization exception whose message holds the JSON text;
   * any other reader failure is wrapped in a RuntimeException. The timer stops in the finally
   * block either way, so failed reads are timed too.
   */
  protected T convert(byte[] jsonBytes) {
    final Timer.Context timer = deserializeTimer.time();
    T item;
    try {
      item = itemReader.read(jsonBytes);
    } catch (JsonMappingException e) {
      String json;
      try {
        // If the bytes cannot be turned into text, a placeholder goes into the message instead, so
        // the mapping error is still reported.
        json = new String(jsonBytes, CHARSET);
      } catch (Exception e1) {
        LOG.warn("Error converting jsonBytes to UTF-8 String", e1);
        json = "!!Could not convert bytes to JSON string!!";
      }
      throw new ItemStoreException.ItemDeserializationException("Could not deserialize JSON '" + json + "'", e);
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      timer.stop();
    }
    return item;
  }

  @Override
  public List<T> getItems() throws ItemStoreException {
    return getItems(new HashMap<String, Object>());
  }

  @Override
  public List<T> getItems(final Map<String, Object> uriParams) throws ItemStoreException {
    // The result follows the order of listItems; an id that fails hasItem, or whose item comes
    // back absent or empty, is left out.
    List<String> ids = listItems(uriParams);
    List<T> items = new ArrayList<>(ids.size());
    for (String id : ids) {
      if(hasItem(id, uriParams)) {
        ItemReadStore.ItemAndVersion<T> item = getItem(id, uriParams);
        if(item.isPresent()) {
          items.add(item.get());
        }
      }
    }
    return items;
  }


  @Override
  public List<String> listItems() throws ItemStoreException {
    return listItems(Collections.<String,Object>emptyMap());
  }

  protected String getPath(String id, Map<String, Object> uriParams) {
    // Writes the id into the caller's map under _id, replacing any earlier value, so the map must
    // be mutable. Example: with storePath "/items" the template is "/items/{_id}", and id "a1"
    // gives the path "/items/a1".
    uriParams.put("_id", id);
    URI uri = javax.ws.rs.core.UriBuilder.fromPath(itemPath).buildFromMap(uriParams);
    return uri.getPath();
  }

  protected String getPath(String id) {
    return getPath(id, emptyParams());
  }

  public Map<String, Object> emptyParams() {
    return new HashMap<>();
  }

}
