/*
 * Publishes Solr figures through the inherited reporting methods, but only on the node that holds
 * a ZooKeeper leader latch. When the component is ready, init starts a Curator LeaderLatch whose
 * listener flips the volatile reportSolrStats flag, and report returns at once unless that flag is
 * true. As leader, report builds a fresh registry of per-collection gauges from the collection
 * REST client and reports it once with shared extra properties. It then lists the search clusters,
 * fetches per-node system info, wraps each node's figures in its own registry keyed by SolrName,
 * and reports each registry with a host and port parsed from the node's base URL. REST failures
 * are logged and leave registries empty or partial instead of propagating.
 */
package com.ixsadex.apollojj.component;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollojj.client.resources.CollectionClientResource;
import com.ixsadex.apollojj.client.resources.SearchClusterClientResource;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.common.models.CollectionMetrics;
import com.ixsadex.apollojj.common.models.SearchCluster;
import com.ixsadex.apollojj.solr.client.InfoAPI;
import com.ixsadex.apollojj.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PreDestroy;

import org.apache.curator.framework.recipes.leader.LeaderLatch;
import org.apache.curator.framework.recipes.leader.LeaderLatchListener;
import org.apache.solr.common.util.DateUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports Solr specific metrics (per collection and per Solr node) as DropWizard metrics.
 */
@AutoBindSingleton
@Singleton
public class SolrMetricLoggingComponent extends MetricLoggingComponent {

    private final static Logger log = LoggerFactory.getLogger(SolrMetricLoggingComponent.class);

    // Indicates whether or not this webapp should report Solr stats.  This will set to "true" if the cluster
    // leader latch decides that THIS node should report metrics
    volatile boolean reportSolrStats = false;
    /**
     * Created in init and closed in shutdown; it stays null if init never ran, which is why
     * shutdown checks it before closing.
     */
    LeaderLatch leaderLatch;

    /**
     * Keeps no state of its own here; every collaborator goes to the superclass, and the latch is
     * built later in init.
     */
    @Inject
    public SolrMetricLoggingComponent(ConfigurationComponent configurationComponent, CollectionManager collectionManager,
                                      MetricRegistry metricRegistry, CollectionComponent collectionComponent,
                                      ClientComponent clientComponent, CuratorComponent curatorComponent, ScheduledRunnableComponent scheduler) {
        super(configurationComponent, collectionManager, metricRegistry, collectionComponent, clientComponent,
                curatorComponent, scheduler);
    }

    /**
     * The latch path comes from the class name, so every instance of this class sharing the
     * Curator client's namespace contends for the same node, and at most one of them is leader at
     * a time.
     */
    @WhenReady
    public void init(CuratorComponent curatorComponent, CollectionClientResource collectionResource,
                     SearchClusterComponent.DefaultSolrClient solr) {
        // start a leader election; the listener tracks whether this node is currently the leader
        this.leaderLatch = new LeaderLatch(curatorComponent.get(), "/" + getClass().getSimpleName());
        this.leaderLatch.addListener(new LeaderLatchListener() {
            @Override
            public void isLeader() {
                // Runs on a Curator thread; the flag is volatile so the thread calling report sees
                // the change.
                reportSolrStats = true;
            }

            @Override
            public void notLeader() {
                // Once leadership is lost, the next report call returns before fetching anything.
                reportSolrStats = false;
            }
        });
        // If start fails, the flag stays false, so this node never reports Solr figures, but the
        // component keeps running.
        try {
            this.leaderLatch.start();
        } catch (Exception e) {
            log.error("Error while trying to elect a leader to register Solr metrics. Solr metrics may not be reported. Error was: ", e);
        }
    }

    @Override
    @PreDestroy
    public void shutdown() throws IOException {
        if (leaderLatch != null) {
            // Closing the latch gives up leadership before the superclass shuts down.
            leaderLatch.close();
        }
        super.shutdown();
    }

    @Override
    public void report() {
        if (!reportSolrStats) return; // only the leader reports the Solr figures
        // Rebuilt from scratch on every call, so collections deleted since the last cycle simply
        // drop out.
        MetricRegistry collectionMetrics = getCollectionMetrics();
        Map<String, Object> extraProperties = new HashMap<>();
        extraProperties.put("server_type_s", "solr");
        // One timestamp is taken per report cycle and shared by the collection report and every
        // node report below, as Solr's date text (see MetricLoggingComponent.newDocument).
        extraProperties.put("timestamp_dt", DateUtil.getThreadLocalDateFormat().format(new Date()));
        MetricFilter filter = MetricFilter.ALL;

        // The collection report carries no host or port and is sent before any node keys are put
        // into extraProperties.
        report(collectionMetrics.getGauges(filter), collectionMetrics.getCounters(filter),
               collectionMetrics.getHistograms(filter), collectionMetrics.getMeters(filter),
               collectionMetrics.getTimers(filter), extraProperties);

        try {
            Optional<SearchClusterClientResource> maybeSearchClusterClientResource = clientComponent.getResourceClient(SearchClusterClientResource.class);
            if (maybeSearchClusterClientResource.isPresent()) {
                SearchClusterClientResource searchClusterClientResource = maybeSearchClusterClientResource.get();
                Collection<SearchCluster> searchClusters = searchClusterClientResource.listSearchClusters();
                for (SearchCluster searchCluster : searchClusters) {
                    Map<SolrName, MetricRegistry> metrics = getSearchClusterMetrics(searchCluster, searchClusterClientResource);
                    // extraProperties is one map reused for every node, so base_url_s and
                    // solr_node_name_s are overwritten for each entry before its report call.
                    for (Map.Entry<SolrName, MetricRegistry> entry : metrics.entrySet()) {
                        extraProperties.put("base_url_s", entry.getKey().baseUrl);
                        extraProperties.put("solr_node_name_s", entry.getKey().nodeName);
                        try {
                            URI uri = new URI(entry.getKey().baseUrl);
                            report(uri.getHost(), uri.getPort(), entry.getValue().getGauges(filter),
                                    entry.getValue().getCounters(filter), entry.getValue().getHistograms(filter),
                                    entry.getValue().getMeters(filter), entry.getValue().getTimers(filter),
                                    extraProperties);
                        } catch (URISyntaxException e) {
                            // Fallback: the whole base URL is passed as the host, with port 0.
                            log.warn("Could not parse URI '" + entry.getKey().baseUrl + "' into a host and port for reporting.");
                            report(entry.getKey().baseUrl, 0, entry.getValue().getGauges(filter), entry.getValue().getCounters(filter),
                                    entry.getValue().getHistograms(filter), entry.getValue().getMeters(filter),
                                    entry.getValue().getTimers(filter), extraProperties);
                        }

                    }
                }
            } else {
                // Nothing is reported for nodes in this cycle; the collection report above has
                // already been sent.
                log.debug("SearchCluster client resource is not yet available, so we can't collect Solr metrics yet");
            }
        } catch (RESTError restError) {
            // A RESTError from listing clusters ends the loop for all remaining clusters; errors
            // for a single cluster are caught inside getSearchClusterMetrics instead.
            log.warn("Error getting Solr metrics. This is non-terminal, but we won't have Solr metrics available in the metrics collection: ", restError);
        }
    }

    /**
     * Never returns null; if the client is missing or listing fails, the registry is empty.
     */
    public MetricRegistry getCollectionMetrics() {
        MetricRegistry collectionMetrics = new MetricRegistry();

        try {
            Optional<CollectionClientResource> maybeCollectionClientResource = clientComponent.getResourceClient(CollectionClientResource.class);
            if (maybeCollectionClientResource.isPresent()) {
                CollectionClientResource collectionClientResource = maybeCollectionClientResource.get();
                List<com.ixsadex.apollojj.common.models.Collection> collections = collectionClientResource.getCollections();

                for (com.ixsadex.apollojj.common.models.Collection collection : collections) {
                    // A failure for one collection is logged inside registerCollectionMetrics and
                    // does not stop the others.
                    registerCollectionMetrics(collectionMetrics, collection, collectionClientResource);
                }
            } else {
                log.debug("CollectionClientResource not yet available; we can't collect metrics");
            }
        } catch (RESTError restError) {
            log.error("Error while getting collection metrics: ", restError);
        }

        return collectionMetrics;
    }


    /**
     * Returns one registry per node reported by getSystemInfo; on a RESTError it returns whatever
     * entries were added before the failure, possibly none.
     */
    private Map<SolrName, MetricRegistry> getSearchClusterMetrics(SearchCluster searchCluster, SearchClusterClientResource searchClusterClientResource) {
        Map<SolrName, MetricRegistry> returnMap = new HashMap<>();

        try {
            Map<String, InfoAPI.SystemInfo> systemInfo = searchClusterClientResource.getSystemInfo(searchCluster.getId(), null, true);
            for (Map.Entry<String, InfoAPI.SystemInfo> entry : systemInfo.entrySet()) {
                final String nodeName = entry.getKey();
                final InfoAPI.SystemInfo si = entry.getValue();
                final MetricRegistry registry = new MetricRegistry();
                // SolrName does not override equals or hashCode, so each node gets its own map
                // entry even if two nodes share a base URL.
                returnMap.put(new SolrName(si.baseUrl, nodeName), registry);

                // Each gauge closes over si, so it returns the value fetched in this call whenever
                // the reporter samples it.
                registry.register(MetricRegistry.name("solr", "committedVirtualMemorySize"), new Gauge<Long>() {
                    public Long getValue() {
                        return si.hostInfo.committedVirtualMemorySize;
                    }
                });
                registry.register(MetricRegistry.name("solr", "freePhysicalMemorySize"), new Gauge<Long>() {
                    public Long getValue() {
                        return si.hostInfo.freePhysicalMemorySize;
                    }
                });
                registry.register(MetricRegistry.name("solr", "freeSwapSpaceSize"), new Gauge<Long>() {
                    public Long getValue() {
                        return si.hostInfo.freeSwapSpaceSize;
                    }
                });
                registry.register(MetricRegistry.name("solr", "maxFileDescriptorCount"), new Gauge<Long>() {
                    public Long getValue() {
                        return si.hostInfo.maxFileDescriptorCount;
                    }
                });
                registry.register(MetricRegistry.name("solr", "openFileDescriptorCount"), new Gauge<Long>() {
                    public Long getValue() {
                        return si.hostInfo.openFileDescriptorCount;
                    }
                });
                registry.register(MetricRegistry.name("solr", "processCpuTime"), new Gauge<Long>() {
                    public Long getValue() {
                        return si.hostInfo.processCpuTime;
                    }
                });
                registry.register(MetricRegistry.name("solr", "totalPhysicalMemorySize"), new Gauge<Long>() {
                    public Long getValue() {
                        return si.hostInfo.totalPhysicalMemorySize;
                    }
                });
                registry.register(MetricRegistry.name("solr", "totalSwapSpaceSize"), new Gauge<Long>() {
                    public Long getValue() {
                        return si.hostInfo.totalSwapSpaceSize;
                    }
                });
                registry.register(MetricRegistry.name("solr", "systemLoadAverage"), new Gauge<Double>() {
                    public Double getValue() {
                        return si.hostInfo.systemLoadAverage;
                    }
                });

                // The JVM memory gauges are registered only when jvminfo, memoryInfo and raw are
                // all present, so some node reports may lack the memory.raw metrics.
                if (si.jvminfo != null) {
                    if (si.jvminfo.memoryInfo != null) {
                        if (si.jvminfo.memoryInfo.raw != null) {
                            registry.register(MetricRegistry.name("solr", "memory.raw.free"), new Gauge<Long>() {
                                public Long getValue() {
                                    return si.jvminfo.memoryInfo.raw.free;
                                }
                            });
                            registry.register(MetricRegistry.name("solr", "memory.raw.max"), new Gauge<Long>() {
                                public Long getValue() {
                                    return si.jvminfo.memoryInfo.raw.max;
                                }
                            });
                            registry.register(MetricRegistry.name("solr", "memory.raw.total"), new Gauge<Long>() {
                                public Long getValue() {
                                    return si.jvminfo.memoryInfo.raw.total;
                                }
                            });
                            registry.register(MetricRegistry.name("solr", "memory.raw.used"), new Gauge<Long>() {
                                public Long getValue() {
                                    return si.jvminfo.memoryInfo.raw.used;
                                }
                            });
                            registry.register(MetricRegistry.name("solr", "memory.raw.usedPct"), new Gauge<Double>() {
                                public Double getValue() {
                                    return si.jvminfo.memoryInfo.raw.usedPct;
                                }
                            });
                        }
                    }
                }
            }
        } catch (RESTError e) {
            // The error names the cluster id; entries already put into returnMap are still
            // returned.
            log.error("Error getting info for SearchCluster '" + searchCluster.getId() + "':" , e);
        }

        return returnMap;
    }


    /**
     * Gauge names take the form solr.<collection id>.<metric>; for a collection with id products,
     * this gives solr.products.documentCount. Two collections with the same id would collide, and
     * MetricRegistry rejects a duplicate name with an IllegalArgumentException.
     */
    private void registerCollectionMetrics(MetricRegistry registry, final com.ixsadex.apollojj.common.models.Collection collection,
                                           final CollectionClientResource collectionClientResource) {
        try {
            // Fetched once per report cycle; all four gauges below return values from this one
            // snapshot.
            final CollectionMetrics collectionMetrics = collectionClientResource.getCollectionMetrics(collection.id);
            registry.register(MetricRegistry.name("solr", collection.id, "documentCount"), new Gauge<Long>() {
                public Long getValue() {
                    return collectionMetrics.getDocumentCount();
                }
            });
            registry.register(MetricRegistry.name("solr", collection.id, "requestCount"), new Gauge<Long>() {
                public Long getValue() {
                    return collectionMetrics.getRequestCount();
                }
            });
            registry.register(MetricRegistry.name("solr", collection.id, "sizeInBytes"), new Gauge<Long>() {
                public Long getValue() {
                    return collectionMetrics.getSizeInBytes();
                }
            });
            registry.register(MetricRegistry.name("solr", collection.id, "queriesPerSecond"), new Gauge<Double>() {
                public Double getValue() {
                    return collectionMetrics.getQps();
                }
            });
        } catch (RESTError restError) {
            // Only this collection's four gauges are skipped; the registry keeps those of other
            // collections.
            log.error("Error getting collection metrics for collection '" + collection.id + "':", restError);
        }
    }

    /**
     * Carries a node's base URL and node name, which report uses for the base_url_s and
     * solr_node_name_s properties and for the host and port.
     */
    private static class SolrName {
        final String baseUrl;
        final String nodeName;

        private SolrName(String baseUrl, String nodeName) {
            this.baseUrl = baseUrl;
            this.nodeName = nodeName;
        }
    }
}
