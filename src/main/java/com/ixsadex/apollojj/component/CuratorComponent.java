/*
 * Builds one Curator ZooKeeper client in the constructor from dynamic properties and starts it
 * immediately. Whenever the connection state becomes `CONNECTED`, it reports itself ready to the
 * `DependencyManager`. Callers obtain the client through `get()`, which applies the namespace read
 * at that moment, and `shutdown` closes the client when the container is destroyed.
 */
package com.ixsadex.apollojj.component;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollojj.common.ApolloCuratorFrameworkFactory;
import com.ixsadex.apollojj.startup.DependencyManager;
import com.netflix.config.DynamicPropertyFactory;
import com.netflix.governator.annotations.AutoBindSingleton;

import javax.annotation.PreDestroy;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton
@Singleton
public class CuratorComponent {
  private static final Logger LOG = LoggerFactory.getLogger(CuratorComponent.class);

  private static final String CURATOR_ZK_BASE_SLEEP_MS = "curator.base.sleep.ms";
  private static final String CURATOR_ZK_MAX_RETRIES = "curator.max.retries";

  private final CuratorFramework curator;

  @Inject
  public CuratorComponent(DependencyManager dependencyManager) {
    // There is no default connect string; if it is missing, the constructor throws and the
    // component cannot be created.
    String zkConnect = DynamicPropertyFactory.getInstance().getStringProperty("curator.zk.connect", null).get();
    if (zkConnect == null) {
      throw new RuntimeException("Could not get ZooKeeper connection string. Please set curator.zk.connect");
    }
    LOG.info("Initializing Curator using connect string " + zkConnect);

    // Retry defaults are a 1000 ms base sleep and 3 retries.
    int baseSleepTimeMs = DynamicPropertyFactory.getInstance().getIntProperty(CURATOR_ZK_BASE_SLEEP_MS, 1000).get();
    int maxRetries = DynamicPropertyFactory.getInstance().getIntProperty(CURATOR_ZK_MAX_RETRIES, 3).get();

    this.curator = ApolloCuratorFrameworkFactory.newClient(zkConnect, new ExponentialBackoffRetry(baseSleepTimeMs, maxRetries));
    LOG.debug("Starting " + curator);
    curator.start();

    final CuratorComponent curatorComponent = this;
    curator.getConnectionStateListenable().addListener(new ConnectionStateListener() {
      @Override
      public void stateChanged(CuratorFramework curatorFramework, ConnectionState newState) {
        // Only `CONNECTED` counts; other states, such as a reconnect, do not report readiness.
        if (newState.equals(ConnectionState.CONNECTED)) {
          dependencyManager.isReady(curatorComponent);
        }
      }
    });
  }

  public CuratorFramework get() {
    String namespace = getNamespace();
    LOG.debug("Using Curator with namespace: {}", namespace);
    // The namespace is re-read on each call (default "lucid"), so a changed property affects later
    // callers only.
    return curator.usingNamespace(namespace);
  }

  private String getNamespace() {
    return DynamicPropertyFactory.getInstance().getStringProperty("curator.namespace", "lucid").get();
  }

  @PreDestroy
  public void shutdown() {
    LOG.debug("Shutting down " + curator);
    if (curator != null) {
      curator.close();
    }
  }

  public void  addConnectionStateListener(ConnectionStateListener listener){
    get().getConnectionStateListenable().addListener(listener);

  }

}
