/*
 * Keeps event histories in ZooKeeper at two levels: one History per service under /history, and
 * one per item of a service under /history/{service}/items. Each level has its own ItemStore with
 * Jackson conversion. The add methods read the current History, append the event and write it
 * back, starting from an empty History on first use. Both stores must be initialised through init
 * before any other call.
 */
package com.ixsadex.apollojj.component;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.common.models.History;
import com.ixsadex.apollojj.common.models.HistoryEvent;
import com.ixsadex.apollojj.startup.WhenReady;
import com.ixsadex.apollojj.store.ItemReaders;
import com.ixsadex.apollojj.store.ItemWriters;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;

@AutoBindSingleton
@Singleton
public class HistoryStore {

  ItemStore<History> serviceStore;
  ItemStore<History> itemStore;

  @Inject
  public HistoryStore(CuratorComponent curator, MetricRegistry metricRegistry, ObjectMapper mapper) {
    // In this store the ids are service names, read and written directly under /history.
    serviceStore = new ItemStore<>(curator, metricRegistry, "/history", ItemReaders.newJacksonReader(mapper, History.class),
        ItemWriters.newJacksonWriter(mapper, History.class));
    // The {service} placeholder is filled from the params map that each item method builds, so
    // item ids only need to be unique within one service.
    itemStore = new ItemStore<>(curator, metricRegistry, "/history/{service}/items", ItemReaders.newJacksonReader(mapper, History.class),
        ItemWriters.newJacksonWriter(mapper, History.class));
  }

  @WhenReady
  public void init(CuratorComponent curatorComponent) {
    serviceStore.init(curatorComponent);
    itemStore.init(curatorComponent);
  }

  public ItemStore<History> getServiceStore() {
    return serviceStore;
  }

  public ItemStore<History> getItemStore() {
    return itemStore;
  }

  /**
   * Synchronized so the read, append and write cannot interleave with another add on this
   * instance, which would lose one event; the lock does not cover other processes writing the same
   * node.
   */
  public synchronized History addServiceHistory(String service, HistoryEvent event) throws RESTError {
    History history = serviceStore.getItem(service).or(new History());
    history.addEvent(event);
    serviceStore.putItem(service, history);
    return history;
  }

  public synchronized History getServiceHistory(String service) throws RESTError {
    // Returns null when the service has no history yet.
    return serviceStore.getItem(service).orNull();
  }

  public List<String> listAllServiceHistory() throws RESTError {
    return serviceStore.listItems();
  }

  public synchronized void clearServiceHistory(String service) throws RESTError {
    serviceStore.deleteItem(service);
  }

  public synchronized void clearAllServiceHistory() throws RESTError {
    serviceStore.deleteAllItems();
  }

  public synchronized History addItemHistory(String service, String item, HistoryEvent event) throws RESTError {
    HashMap<String, Object> params = new HashMap<>();
    params.put("service", service);
    // Same read-append-write as addServiceHistory, with the path resolved through the service
    // parameter.
    History h = itemStore.getItem(item, params).or(new History());
    h.addEvent(event);
    itemStore.putItem(item, params, h);
    return h;
  }

  public List<String> listAllItemHistory(String service) throws RESTError {
    HashMap<String, Object> params = new HashMap<>();
    params.put("service", service);
    return itemStore.listItems(params);
  }

  public synchronized History getItemHistory(String service, String item) throws RESTError {
    HashMap<String, Object> params = new HashMap<>();
    params.put("service", service);
    return itemStore.getItem(item, params).orNull();
  }

  public synchronized void clearItemHistory(String service, String item) throws RESTError {
    HashMap<String, Object> params = new HashMap<>();
    params.put("service", service);
    itemStore.deleteItem(item, params);
  }

  public synchronized void clearAllItemHistory(String service) throws RESTError {
    HashMap<String, Object> params = new HashMap<>();
    params.put("service", service);
    itemStore.deleteAllItems(params);
  }
}
