/*
 * Owns the Jersey client and hands out typed clients through a ClientResourceFactory that exists
 * only after initializeFactory runs. Until then getters return absent or an empty list, and
 * availability callbacks are queued; initializeFactory builds the factory and moves the queued
 * callbacks onto it. The lock orders these steps so no callback is lost in the handoff. shutdown
 * closes the factory, if any, and the Jersey client.
 */
package com.ixsadex.apollojj.component;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Optional;
import com.google.common.collect.Queues;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollojj.client.ClientResourceFactory;
import com.ixsadex.apollojj.common.JerseyClientFactory;
import com.ixsadex.apollojj.common.error.Errors;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.startup.WhenReady;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.core.header.OutBoundHeaders;

import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.PreDestroy;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.curator.x.discovery.strategies.RoundRobinStrategy;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ClientComponent {
  private final static Logger log = LoggerFactory.getLogger(ClientComponent.class);

  private final Client client;
  private Lock listenerLock = new ReentrantLock();
  private ClientResourceFactory factory;
  /**
   * Callbacks registered before the factory exists; emptied once they are handed to it.
   */
  private Queue<Listener> listeners = Queues.newConcurrentLinkedQueue();

  private final MetricRegistry metricRegistry;

  @Inject
  public ClientComponent(MetricRegistry metricRegistry, ObjectMapper objectMapper) throws Exception {
    this.client = JerseyClientFactory.create(metricRegistry, objectMapper);
    this.metricRegistry = metricRegistry;
  }

  @WhenReady
  public void initializeFactory(CuratorComponent curator) {
    listenerLock.lock();
    try {
      // Uses the curator client and Curator's round-robin provider strategy.
      factory = new ClientResourceFactory(curator.get(), "lucid", "/services", new RoundRobinStrategy(), client);
      for (Listener listener : listeners) {
        factory.addListener(listener.clz, listener.callback);
      }
      // Any caller that saw a null factory waits on the lock and then finds the factory set, so
      // nothing is queued between the loop and this clear.
      listeners.clear();
    } finally {
      listenerLock.unlock();
    }
  }

  public <T> Optional<T> getResourceClient(Class<T> clazz) {
    return getResourceClient(clazz, new OutBoundHeaders());
  }

  /**
   * Returns absent before initialization, while the String overload returns an empty list instead.
   */
  public <T> Optional<List<T>> getAllResourceClients(Class<T> clazz) {
    if (factory == null) {
      return Optional.absent();
    }
    return Optional.of(factory.newResources(clazz, new OutBoundHeaders()));
  }

  public <T> Optional<T> getResourceClient(Class<T> clazz, MultivaluedMap<String, Object> headers) {
    if (factory == null) {
      return Optional.absent();
    }

    return Optional.of(factory.newResource(clazz, headers));
  }

  public <T> Optional<T> getResourceClient(String className) throws RESTError {
    return getResourceClient(className, new OutBoundHeaders());
  }

  public <T> List<T> getAllResourceClients(String className) throws RESTError {
    if (factory == null) {
      return Collections.emptyList();
    }
    Class<T> clazz;
    try {
      // The cast is unchecked; nothing verifies the loaded class against T.
      clazz = (Class<T>) Class.forName(className);
    } catch (Exception e) {
      throw new RESTError(ClientResponse.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
    return factory.newResources(clazz, new OutBoundHeaders());
  }

  /**
   * The class is loaded before the factory check, so an unknown name throws a 500 RESTError even
   * before initialization.
   */
  public <T> Optional<T> getResourceClient(String className, MultivaluedMap<String,Object> headers) throws RESTError {
    Class<T> clazz;
    try {
      clazz = (Class<T>) Class.forName(className);
    } catch (Exception e) {
      throw new RESTError(ClientResponse.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }

    return getResourceClient(clazz, headers);
  }


  /**
   * Checked once without the lock for the common case, then again under it: if initializeFactory
   * finished while this thread waited, the callback goes to the factory instead of a queue that
   * will not be read again.
   */
  public <T> void onResourceAvailable(Class<T> clazz, ClientResourceFactory.ResourceAvailableCallback<T> callback) {
    if (factory == null) {
      listenerLock.lock();
      try {
        //doubly safe
        if (factory == null) {
          listeners.add(new Listener(clazz, callback));
        } else {
          factory.addListener(clazz, callback);
        }
      } finally {
        listenerLock.unlock();
      }
    } else {
      factory.addListener(clazz, callback);
    }
  }

  public Client getJerseyClient() {
    return client;
  }

  public MetricRegistry getMetricRegistry() {
    return metricRegistry;
  }

  @PreDestroy
  public void shutdown() throws Exception {
    // The factory exists only if initializeFactory ran; the Jersey client is destroyed either way.
    if (factory != null) {
      factory.close();
    }

    client.destroy();
  }


  /**
   * Holds a queued registration with raw types so callbacks for different classes share one queue.
   */
  private static class Listener {
    Class clz;
    ClientResourceFactory.ResourceAvailableCallback callback;

    @SuppressWarnings("unchecked")
    private Listener(Class clz, ClientResourceFactory.ResourceAvailableCallback callback) {
      this.clz = clz;
      this.callback = callback;
    }
  }
}
