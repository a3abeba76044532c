/*
 * Makes sure the default search cluster from configuration exists in the search cluster store,
 * then announces it to the dependency manager. If init finds the cluster already stored, it uses
 * that copy and announces it at once. Otherwise it schedules a task that runs every 10 seconds
 * until it succeeds: the task validates the configured cluster, stores it once validation passes,
 * announces it and cancels itself. Components waiting on DefaultSearchCluster only become ready
 * after one of these two announcements.
 */
package com.ixsadex.apollojj.component;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollojj.common.models.SearchCluster;
import com.ixsadex.apollojj.startup.DependencyManager;
import com.ixsadex.apollojj.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoBindSingleton
public class DefaultSearchClusterRegistrar {
  private static final Logger log = LoggerFactory.getLogger(DefaultSearchClusterRegistrar.class);
  private final SearchClusterStore searchClusterStore;
  private final ConfigurationComponent configurationComponent;
  private final SearchClusterValidator searchClusterValidator;
  /**
   * Starts as the configured cluster and is replaced by the stored copy when one already exists,
   * so the announced value reflects the store, not the configuration.
   */
  private SearchCluster defaultSearchCluster;
  private final ScheduledRunnableComponent schedulerComponent;

  @Inject
  public DefaultSearchClusterRegistrar(
      SearchClusterStore searchClusterStore,
      ConfigurationComponent configurationComponent,
      SearchClusterValidator searchClusterValidator,
      ScheduledRunnableComponent schedulerComponent)
  {
    this.searchClusterStore = searchClusterStore;
    this.configurationComponent = configurationComponent;
    this.searchClusterValidator = searchClusterValidator;
    this.schedulerComponent = schedulerComponent;
  }

  @WhenReady
  public void init(SearchClusterStore searchClusterStore, final DependencyManager dependencyManager) {
    log.info("Initializing");

    defaultSearchCluster = configurationComponent.getDefaultSearchCluster();
    final ItemReadStore.ItemAndVersion<SearchCluster> existingSC = searchClusterStore.getItem(defaultSearchCluster.getId());
    if (!existingSC.isPresent()) {
      log.info("Default search cluster does not yet exist; when Solr comes up, we'll create it: "+defaultSearchCluster);

      // Schedule a task that will ensure that the default_search_cluster appears as ZK is updated
      final String taskName = this.getClass()+".watcher";
      // The first run is immediate (delay 0), then one every 10 seconds until cancelTask is called
      // with the same name, so taskName must match in both calls.
      schedulerComponent.scheduleWithFixedDelay(taskName,
          new Runnable() {
            @Override
            public void run() {
              try {
                // A null result means the cluster passed validation; any other value is the error
                // text that is logged before the next retry.
                String res = searchClusterValidator.validate(defaultSearchCluster);
                if (res == null) {
                  log.info("Creating default search cluster named '" + defaultSearchCluster.getId() + "' pointing to " +
                      defaultSearchCluster.getConnectString() + " (" + defaultSearchCluster.toString() + ")");
                  // The cluster is written to the store before isReady is called, so dependents
                  // that read the store once woken find it there.
                  searchClusterStore.putItem(defaultSearchCluster.getId(), defaultSearchCluster);
                  dependencyManager.isReady(new DefaultSearchCluster() {
                    @Override
                    public SearchCluster getDefaultSearchCluster() {
                      return defaultSearchCluster;
                    }
                  });
                  // Further runs stop only after a successful store and announcement; a validation
                  // failure or store error leaves the task scheduled.
                  schedulerComponent.cancelTask(taskName, false);
                } else {
                  log.warn("Could not create default search cluster named '" + defaultSearchCluster.getId() + "' pointing to " +
                      defaultSearchCluster.getConnectString() + " (" + defaultSearchCluster.toString() + ") due to the following validation error: "+res+"\nWe will retry.");
                }
              } catch (ItemStoreException e) { // just log, the task retries
                log.warn("Could not create the default search cluster", e);
              }
            }
          }, 0, 10, TimeUnit.SECONDS);
    }
    else {
      log.info("Default search cluster '"+defaultSearchCluster.getId()+"' already exists: "+existingSC.get());
      defaultSearchCluster = existingSC.get();
      dependencyManager.isReady(new DefaultSearchCluster() {
        @Override
        public SearchCluster getDefaultSearchCluster() {
          return defaultSearchCluster;
        }
      });
    }
  }

  /**
   * Handed to the dependency manager as the readiness signal; dependents get the cluster through
   * this callback instead of from configuration.
   */
  public interface DefaultSearchCluster {
    public SearchCluster getDefaultSearchCluster();
  }
}
