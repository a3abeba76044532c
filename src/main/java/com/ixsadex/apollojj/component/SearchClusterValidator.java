/*
 * Checks a SearchCluster by contacting it, returning null when it passes or a message describing
 * the first problem. For a cloud cluster it opens a short-lived Curator client to the connect
 * string and requires "/", "/live_nodes" and at least one live node. It then reuses that
 * connection for a SolrCloudClient to check the Solr version and read the cluster state. For a
 * standalone server it checks the version and calls the Core Admin status API. Exceptions are
 * logged and returned as messages rather than thrown, and every client is closed in a finally
 * block.
 */
package com.ixsadex.apollojj.component;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollojj.common.ApolloCuratorFrameworkFactory;
import com.ixsadex.apollojj.common.models.SearchCluster;
import com.ixsadex.apollojj.solr.client.InfoAPI;
import com.ixsadex.apollojj.solr.client.SolrClient;
import com.ixsadex.apollojj.solr.client.SolrCloudClient;
import com.ixsadex.apollojj.solr.client.StandaloneSolrClient;

import java.io.IOException;
import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SearchClusterValidator {

    private static final Logger LOG = LoggerFactory.getLogger(SearchClusterValidator.class);

    private final ClientComponent clientComponent;

    private final MetricRegistry metricRegistry;

    /**
     * The minimum accepted version is 4.2.0. MIN_SOLR_VERSION_STR only appears in the error
     * message.
     */
    private static final int MIN_SOLR_VERSION_MAJOR = 4;
    private static final int MIN_SOLR_VERSION_MINOR = 2;
    private static final int MIN_SOLR_VERSION_TRIVIAL = 0;
    private static final String MIN_SOLR_VERSION_STR =
            "" + MIN_SOLR_VERSION_MAJOR + "." + MIN_SOLR_VERSION_MINOR + "." + MIN_SOLR_VERSION_TRIVIAL;

    @Inject
    public SearchClusterValidator(final ClientComponent clientComponent,
                                  final MetricRegistry metricRegistry) {
        this.clientComponent = clientComponent;
        this.metricRegistry = metricRegistry;
    }

    /**
     * Validate given SearchCluster.
     *
     * @param sc Search Cluster to validate
     * @return Error message or <code>null</code> if everything is OK.
     */
    public String validate(final SearchCluster sc) {
        if (null == sc) {
            return "cannot create a null SearchCluster";
        }

        // Rejects a missing or empty address before any network call.
        if (null == sc.getConnectString() || sc.getConnectString().isEmpty()) {
            return "connectString cannot be null or blank";
        }

        if (sc.isCloud()) {
            // Base sleep of 100 ms with at most one retry, so an unreachable address fails
            // quickly.
            final CuratorFramework curator = ApolloCuratorFrameworkFactory.newClient(
                    sc.getConnectString(),
                    new ExponentialBackoffRetry(100, 1)
            );
            try {
                curator.start();

                try {
                    Stat stat = curator.checkExists().forPath("/");
                    if (null == stat) {
                        return "connectString does not point to a valid ZooKeeper instance";
                    }
                    // A null Stat means the node is missing.
                    stat = curator.checkExists().forPath("/live_nodes");
                    if (null == stat) {
                        return "connectString does not point to a valid Solr ZooKeeper instance - there's no /live_nodes znode";
                    }
                    // An empty list means no running node is registered.
                    List<String> children = curator.getChildren().forPath("/live_nodes");
                    if (null == children || children.isEmpty()) {
                        return "connectString does not point to a valid Solr ZooKeeper instance - there's no registered nodes under /live_nodes znode";
                    }

                } catch (Exception e) {
                    final String res = "got exception checking Solr Zk address: " + e.getMessage();
                    LOG.warn(res, e);
                    return res;
                }

                final SolrCloudClient solrClient;
                try {
                    // Shares the Curator connection. The inner finally closes the Solr client
                    // before the outer finally closes Curator.
                    solrClient = new SolrCloudClient(curator, clientComponent.getJerseyClient(), metricRegistry);

                    try {
                        final String err = checkSolrVersion(solrClient);
                        if (null != err) {
                            return err;
                        }
                        // The result is discarded; only whether the call succeeds matters, and any
                        // exception becomes the returned message.
                        solrClient.getZookeeperAPI().getClusterState();
                    } finally {
                        try {
                            // A close failure is ignored so it cannot replace the validation
                            // result.
                            solrClient.close();
                        } catch (IOException e) { /* ignore */}
                    }
                } catch (Exception e) {
                    final String res = "got exception checking Solr cluster state through Solr Zookeeper API: " + e.getMessage();
                    LOG.warn(res, e);
                    return res;
                }

            } finally {
                curator.close();
            }
        } else {
            // Uses the ClientComponent's metric registry here, not the injected one.
            final StandaloneSolrClient solrClient = new StandaloneSolrClient(sc.getConnectString(), clientComponent.getJerseyClient(), clientComponent.getMetricRegistry());
            try {
                final String err = checkSolrVersion(solrClient);
                if (null != err) {
                    return err;
                }
                // The core status is only logged; the check passes if the call and parsing
                // succeed.
                LOG.info("Core Admin API response while validating SearchCluster: " + solrClient.getCoreAdminAPI().getAllCoreStatus().toString());
            } catch (Exception e) {
                final String res = "could not call Core Admin API and parse response: " + e.getMessage();
                LOG.warn(res, e);
                return res;
            } finally {
                try {
                    solrClient.close();
                } catch (IOException e) {
                    /* ignore */
                }
            }
        }

        return null;
    }

    /**
     * Returns null when isSolrVersionAtLeast(4, 2, 0) holds. Otherwise the message reports
     * luceneSpecVersion, for example "provided Solr server has version '4.1.0', whereas minimal
     * supported version is '4.2.0'". Failures reading the system info become their own message.
     */
    private String checkSolrVersion(SolrClient solrClient) {
        try {
            final InfoAPI.SystemInfo systemInfo = solrClient.getInfoAPI().getSystemInfo();
            if (systemInfo.version.isSolrVersionAtLeast(MIN_SOLR_VERSION_MAJOR, MIN_SOLR_VERSION_MINOR, MIN_SOLR_VERSION_TRIVIAL)) {
                return null;
            }
            return "provided Solr server has version '" +
                    systemInfo.version.luceneSpecVersion +
                    "', whereas minimal supported version is '" +
                    MIN_SOLR_VERSION_STR + "'";


        } catch (Exception e) {
            final String res = "could not check Solr version: " + e.getMessage();
            LOG.warn(res, e);
            return res;
        }
    }

}
