/*
 * Lazily builds and caches Solr connections: one SolrClient per search cluster id, and one
 * SolrServer plus one BufferingSolrServer per collection id, each loaded from the stores on first
 * request. A cloud cluster gets ZooKeeper-based clients, and any other gets a plain HTTP one at
 * the cluster's connect string. Evicting an entry closes or shuts down what it held, so the flush
 * methods force a rebuild from the current store records. init publishes DefaultSolrClient once
 * the default search cluster is ready.
 */
package com.ixsadex.apollojj.component;

import com.codahale.metrics.MetricRegistry;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollojj.common.models.Collection;
import com.ixsadex.apollojj.common.models.SearchCluster;
import com.ixsadex.apollojj.solr.client.SolrClient;
import com.ixsadex.apollojj.solr.client.SolrCloudClient;
import com.ixsadex.apollojj.solr.client.StandaloneSolrClient;
import com.ixsadex.apollojj.startup.DependencyManager;
import com.ixsadex.apollojj.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.IOException;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.impl.CloudSolrServer;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caches a Solr client per search cluster, and a Solr server and a buffering Solr server per
 * collection. Timeouts and buffer settings a cluster leaves null come from the configuration.
 */
@Singleton
@AutoBindSingleton
public class SearchClusterComponent {
  private static final Logger log = LoggerFactory.getLogger(SearchClusterComponent.class);

  private final SearchClusterStore searchClusterStore;
  private final CollectionStore collectionStore;
  private final ConfigurationComponent config;
  private final ClientComponent clientComponent;
  private final MetricRegistry metricRegistry;

  /**
   * Keyed by search cluster id; invalidation runs the removal listener, which closes the old
   * client, and the next lookup loads a new one.
   */
  private final LoadingCache<String, SolrClient> solrClients = CacheBuilder.newBuilder()
      .removalListener(new RemovalListener<String, SolrClient>() {
        @Override
        public void onRemoval(RemovalNotification<String, SolrClient> notification) {
          close(notification.getValue());
        }
      }).build(new CacheLoader<String, SolrClient>() {
        @Override
        public SolrClient load(String searchClusterId) throws Exception {
          // An unknown id makes the loader throw IllegalArgumentException, which get passes on
          // unwrapped; a failed load is not cached, so a later call tries again.
          return newSolrClient(getSearchCluster(searchClusterId));
        }
      });

  /**
   * Keyed by collection id, not by search cluster, so two collections on one cluster get separate
   * servers.
   */
  private final LoadingCache<String, SolrServer> solrServers = CacheBuilder.newBuilder()
      .removalListener(new RemovalListener<String, SolrServer>() {
        @Override
        public void onRemoval(RemovalNotification<String, SolrServer> notification) {
          notification.getValue().shutdown();
        }
      }).build(new CacheLoader<String, SolrServer>() {
        @Override
        public SolrServer load(String collectionId) throws Exception {
          return newSolrServer(getCollection(collectionId));
        }
      });

  private final LoadingCache<String, BufferingSolrServer> bufferingSolrServers = CacheBuilder.newBuilder()
      .removalListener(new RemovalListener<String, BufferingSolrServer>() {
        @Override
        public void onRemoval(RemovalNotification<String, BufferingSolrServer> notification) {
          notification.getValue().shutdown();
        }
      }).build(new CacheLoader<String, BufferingSolrServer>() {
        @Override
        public BufferingSolrServer load(String collectionId) throws Exception {
          // Looks up the collection first and then its cluster, so an unknown collection fails
          // before any cluster lookup.
          SearchCluster sc = getSearchCluster(getCollection(collectionId));
          // Wraps this component's cached SolrServer for the same collection, so both caches share
          // one server object; each buffer setting the cluster leaves null takes the configured
          // default.
          return new BufferingSolrServer(getSolrServer(collectionId),
              or(sc.getBufferSize(), config.solrBufferSize),
              or(sc.getBufferFlushInterval(), config.solrBufferFlushInterval),
              or(sc.getBufferCommitWithin(), config.solrBufferCommitWithin),
              metricRegistry);
        }
      });

  /**
   * Ready once the default search cluster is: @WhenReady methods that need Solr wait for it.
   */
  public interface DefaultSolrClient {
  }

  @Inject
  public SearchClusterComponent(SearchClusterStore searchClusterStore, CollectionStore collectionStore,
                                ConfigurationComponent config, ClientComponent clientComponent,
                                MetricRegistry metricRegistry) {
    this.searchClusterStore = searchClusterStore;
    this.collectionStore = collectionStore;
    this.config = config;
    this.clientComponent = clientComponent;
    this.metricRegistry = metricRegistry;
  }

  @WhenReady
  public void init(DefaultSearchClusterRegistrar.DefaultSearchCluster defaultSearchCluster,
                   DependencyManager dependencyManager) {
    log.info("Default search cluster ready: " + defaultSearchCluster.getDefaultSearchCluster());
    // Publishing an anonymous DefaultSolrClient marks that dependency ready for the @WhenReady
    // methods that wait on it.
    dependencyManager.isReady(new DefaultSolrClient() {
    });
  }

  public SearchClusterStore getSearchClusterStore() {
    return searchClusterStore;
  }

  /**
   * @throws IllegalArgumentException for an unknown search cluster id
   */
  public SolrClient getSolrClientForSearchCluster(String searchClusterId) {
    return get(solrClients, searchClusterId);
  }

  public SolrClient getSolrClient(SearchCluster sc) {
    // Only the id is used, so the client comes from the cache or from the store's current record,
    // not from the fields of the passed object.
    return getSolrClientForSearchCluster(sc.getId());
  }

  public SolrClient getSolrClientForCollection(String collectionId) {
    // Throws IllegalArgumentException when either the collection or its search cluster is unknown.
    return getSolrClient(getSearchCluster(getCollection(collectionId)));
  }

  public SearchCluster getSearchCluster(Collection collection) {
    return getSearchCluster(collection.searchClusterId);
  }

  public SolrServer getSolrServer(String collectionId) {
    return get(solrServers, collectionId);
  }

  public BufferingSolrServer getBufferingSolrServer(String collectionId) {
    return get(bufferingSolrServers, collectionId);
  }

  public void flushSearchClusterId(String searchClusterId) {
    // Invalidation closes the cached client through the removal listener.
    solrClients.invalidate(searchClusterId);
  }

  public void flushCollectionId(String collectionId) {
    // The buffering server that wraps this collection's SolrServer is removed and shut down before
    // that SolrServer is; the next request rebuilds both from the stores.
    bufferingSolrServers.invalidate(collectionId);
    solrServers.invalidate(collectionId);
  }

  /**
   * Sends what every buffering Solr server holds.
   */
  public void flushBuffers() {
    // asMap covers only servers already loaded, so iterating it creates none.
    for (BufferingSolrServer server : bufferingSolrServers.asMap().values()) {
      server.flush();
    }
  }

  private SearchCluster getSearchCluster(String searchClusterId) {
    SearchCluster sc = searchClusterStore.getItem(searchClusterId).orNull();
    if (sc == null) {
      throw new IllegalArgumentException("Unknown search cluster '" + searchClusterId + "'");
    }
    return sc;
  }

  private Collection getCollection(String collectionId) {
    Collection collection = collectionStore.getItem(collectionId).orNull();
    if (collection == null) {
      throw new IllegalArgumentException("Unknown collection '" + collectionId + "'");
    }
    return collection;
  }

  private SolrClient newSolrClient(SearchCluster sc) {
    if (sc.isCloud()) {
      // Curator gets the session and connection timeouts in milliseconds and retries failed
      // operations up to 3 times, sleeping from 100 ms upward with exponential backoff.
      CuratorFramework curator = CuratorFrameworkFactory.newClient(sc.getConnectString(),
          or(sc.getZkClientTimeout(), config.solrZKClientTimeout),
          or(sc.getZkConnectTimeout(), config.solrZkConnectTimeout.get()),
          new ExponentialBackoffRetry(100, 3));
      // Curator must be started before the cloud client can use it.
      curator.start();
      return new SolrCloudClient(curator, clientComponent.getJerseyClient(), metricRegistry);
    }
    return new StandaloneSolrClient(sc.getConnectString(), clientComponent.getJerseyClient(), metricRegistry);
  }

  private SolrServer newSolrServer(Collection collection) {
    SearchCluster sc = getSearchCluster(collection);
    if (sc.isCloud()) {
      CloudSolrServer server = new CloudSolrServer(sc.getConnectString());
      server.setZkClientTimeout(or(sc.getZkClientTimeout(), config.solrZKClientTimeout));
      server.setZkConnectTimeout(or(sc.getZkConnectTimeout(), config.solrZkConnectTimeout.get()));
      // Requests that name no collection go to this collection's Solr name.
      server.setDefaultCollection(collection.solrParams.name);
      return server;
    }
    // Standalone servers are addressed per core, e.g. connect string S and name docs give S/docs.
    return new HttpSolrServer(sc.getConnectString() + "/" + collection.solrParams.name);
  }

  private static void close(SolrClient solrClient) {
    try {
      // A close failure is only logged, so the eviction that triggered it still completes.
      solrClient.close();
    } catch (IOException e) {
      log.warn("Could not close Solr client", e);
    }
  }

  /**
   * Unboxes the cluster's own setting, or returns the default when the cluster leaves it null.
   */
  private static int or(Integer value, int defaultValue) {
    return value != null ? value : defaultValue;
  }

  /**
   * An IllegalArgumentException of the loader reaches the caller as it is.
   */
  private static <T> T get(LoadingCache<String, T> cache, String key) {
    // getUnchecked wraps loader exceptions in UncheckedExecutionException; a runtime cause is
    // rethrown as it is, and any other cause leaves the wrapper thrown.
    try {
      return cache.getUnchecked(key);
    } catch (UncheckedExecutionException e) {
      if (e.getCause() instanceof RuntimeException) {
        throw (RuntimeException) e.getCause();
      }
      throw e;
    }
  }
}
