package com.ixsadex.apollojj.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.sun.jersey.api.client.Client;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.codehaus.jackson.JsonNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A SolrCloud cluster, found through its ZooKeeper. The cluster state and the live nodes are read
 * from ZooKeeper; the HTTP APIs go to one live node, {@link #getBaseUri()}.
 */
public class SolrCloudClient implements SolrClient {
    private static final Logger LOG = LoggerFactory.getLogger(SolrCloudClient.class);

    /**
     * The config set that a collection created without a collectionConfigName gets a copy of,
     * named after the collection.
     */
    public static final String DEFAULT_CONFIG_SET = "default";

    /** How long createCollection and deleteCollection wait for the cluster state to show the change. */
    static final long WAIT_MS = 60_000;

    private final CuratorFramework curator;
    private final Client client;
    private final MetricRegistry metrics;
    private final ZookeeperAPI zookeeperAPI;
    private final ClusterStateReader clusterStateReader;
    private final SolrLiveNodesCache liveNodesCache;
    private volatile String currentNode;

    /**
     * @param curator started and connected to the cluster's ZooKeeper with Solr's chroot (e.g.
     *                127.0.0.1:2181/solr); {@link #close()} closes it
     */
    public SolrCloudClient(CuratorFramework curator, Client client, MetricRegistry metrics) {
        this.curator = curator;
        this.client = client;
        this.metrics = metrics;
        this.zookeeperAPI = new ZookeeperAPI(curator, metrics);
        this.clusterStateReader = new ClusterStateReader();
        this.liveNodesCache = new SolrLiveNodesCache();
    }

    public ZookeeperAPI getZookeeperAPI() {
        return zookeeperAPI;
    }

    public ClusterStateReader getClusterStateReader() {
        return clusterStateReader;
    }

    public SolrLiveNodesCache getSolrLiveNodesCache() {
        return liveNodesCache;
    }

    /**
     * The base URL of the live node this client talks to, e.g. http://127.0.0.1:8983/solr: one
     * picked at random among the live nodes, kept while it stays live.
     *
     * @throws IllegalStateException when no Solr node is live
     */
    @Override
    public String getBaseUri() {
        Set<String> nodes = liveNodesCache.getLiveNodes();
        String node = currentNode;
        if (node == null || !nodes.contains(node)) {
            if (nodes.isEmpty()) {
                throw new IllegalStateException("No live Solr node: " + ZookeeperAPI.LIVE_NODES + " is empty in ZooKeeper "
                        + curator.getZookeeperClient().getCurrentConnectionString());
            }
            List<String> list = new ArrayList<>(nodes);
            node = list.get(ThreadLocalRandom.current().nextInt(list.size()));
            currentNode = node;
        }
        return liveNodesCache.getBaseUrl(node);
    }

    @Override
    public InfoAPI getInfoAPI() {
        return new InfoAPI(client, metrics, getBaseUri());
    }

    /** An InfoAPI for each live node, keyed by the node's base URL. */
    public Map<String, InfoAPI> getInfoAPIs() {
        Map<String, InfoAPI> res = new LinkedHashMap<>();
        for (String node : liveNodesCache.getLiveNodes()) {
            String baseUrl = liveNodesCache.getBaseUrl(node);
            res.put(baseUrl, new InfoAPI(client, metrics, baseUrl));
        }
        return res;
    }

    @Override
    public SearchAPI getSearchAPI() {
        return new SearchAPI(client, metrics, getBaseUri());
    }

    @Override
    public SchemaAPI getSchemaAPI() {
        return new SchemaAPI(client, metrics, getBaseUri());
    }

    /** Whether the cluster state holds the collection. */
    @Override
    public boolean collectionExists(String name) throws SolrAPIException, IOException {
        return zookeeperAPI.getClusterState().collections.containsKey(name);
    }

    /** The collections of the cluster state, sorted. */
    @Override
    public Collection<String> listCollections() throws SolrAPIException, IOException {
        return new ArrayList<>(zookeeperAPI.getClusterState().collections.keySet());
    }

    /**
     * Creates the collection through the Collections API and waits until the cluster state shows
     * it (and, for up to a minute, until each of its shards has an active replica). Without a
     * collectionConfigName the collection gets a config set of its own named after it: the one
     * already in ZooKeeper under that name, else a copy of {@value #DEFAULT_CONFIG_SET} (and when
     * there is neither, Solr picks, which it does only when ZooKeeper holds a single config set).
     * Solr's refusal is a SolrAPIException with Solr's message.
     */
    public void createCollection(CollectionsAPI.CreateCollectionCmd cmd) throws SolrAPIException, IOException {
        if (cmd == null || cmd.name == null) throw new IllegalArgumentException("the collection's name must be given");
        String name = cmd.name;
        CollectionsAPI.CreateCollectionCmd create = new CollectionsAPI.CreateCollectionCmd();
        create.name = name;
        create.numShards = cmd.numShards;
        create.replicationFactor = cmd.replicationFactor;
        create.collectionConfigName = cmd.collectionConfigName;
        boolean copied = false;
        if (create.collectionConfigName == null) {
            if (exists(configPath(name))) {
                create.collectionConfigName = name;
            } else if (exists(configPath(DEFAULT_CONFIG_SET))) {
                copy(configPath(DEFAULT_CONFIG_SET), configPath(name));
                copied = true;
                create.collectionConfigName = name;
            }
        }
        try {
            new CollectionsAPI(client, metrics, getBaseUri()).createCollection(create);
        } catch (SolrAPIException | IOException | RuntimeException e) {
            if (copied && !collectionExistsQuietly(name)) deleteQuietly(configPath(name));
            throw e;
        }
        waitFor(name, true);
    }

    /**
     * Deletes the collection through the Collections API and waits until the cluster state no
     * longer shows it. With deleteConfigs, the collection's config set goes too when it is its own
     * (named after the collection) and no other collection uses it; a shared config set stays.
     */
    public void deleteCollection(String name, boolean deleteConfigs) throws SolrAPIException, IOException {
        if (name == null) throw new IllegalArgumentException("the collection's name must be given");
        String configName = deleteConfigs ? configNameOf(name) : null;
        new CollectionsAPI(client, metrics, getBaseUri()).deleteCollection(name);
        waitFor(name, false);
        if (deleteConfigs && (configName == null || configName.equals(name)) && exists(configPath(name))
                && !configSetInUse(name)) {
            try {
                curator.delete().deletingChildrenIfNeeded().forPath(configPath(name));
            } catch (KeeperException.NoNodeException e) {
                // already gone
            } catch (Exception e) {
                throw ZookeeperAPI.zkError("delete " + configPath(name), e);
            }
        }
    }

    /** Closes the CuratorFramework given to the constructor. */
    @Override
    public void close() throws IOException {
        liveNodesCache.closed = true;
        curator.close();
    }

    private void waitFor(String name, boolean present) throws SolrAPIException, IOException {
        long deadline = System.currentTimeMillis() + WAIT_MS;
        while (true) {
            ZookeeperAPI.CollectionInfo info = zookeeperAPI.getClusterState().collections.get(name);
            if (present ? info != null && allShardsActive(info) : info == null) return;
            if (System.currentTimeMillis() > deadline) {
                if (present && info != null) {
                    LOG.warn("Collection {} is in the cluster state, but not every shard has an active replica after {} ms", name, WAIT_MS);
                    return;
                }
                throw new SolrAPIException("Solr accepted the request, but collection " + name + (present ? " is not" : " is still")
                        + " in the cluster state after " + WAIT_MS + " ms");
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while waiting for collection " + name + " in the cluster state");
            }
        }
    }

    private static boolean allShardsActive(ZookeeperAPI.CollectionInfo info) {
        if (info.shards == null || info.shards.isEmpty()) return false;
        for (ZookeeperAPI.ShardInfo shard : info.shards.values()) {
            boolean active = false;
            if (shard != null && shard.replicas != null) {
                for (ZookeeperAPI.ReplicaInfo replica : shard.replicas.values()) {
                    active |= replica != null && "active".equals(replica.state);
                }
            }
            if (!active) return false;
        }
        return true;
    }

    private static String configPath(String configName) {
        return ZookeeperAPI.CONFIGS + "/" + configName;
    }

    /** The configName of /collections/{name}, or null. */
    private String configNameOf(String collection) throws IOException {
        byte[] data = zookeeperAPI.getData(ZookeeperAPI.COLLECTIONS + "/" + collection);
        if (data == null || data.length == 0) return null;
        JsonNode json = SolrHttp.MAPPER.readTree(data);
        return json.path("configName").getTextValue();
    }

    private boolean configSetInUse(String configName) throws IOException {
        List<String> collections = zookeeperAPI.getChildren(ZookeeperAPI.COLLECTIONS);
        if (collections == null) return false;
        for (String collection : collections) {
            if (configName.equals(configNameOf(collection))) return true;
        }
        return false;
    }

    private boolean exists(String path) throws IOException {
        try {
            return curator.checkExists().forPath(path) != null;
        } catch (Exception e) {
            throw ZookeeperAPI.zkError("look for " + path, e);
        }
    }

    /** Copies the ZooKeeper tree at from (data and children) to the new node to. */
    private void copy(String from, String to) throws IOException {
        byte[] data = zookeeperAPI.getData(from);
        if (data == null) return;
        try {
            curator.create().creatingParentsIfNeeded().forPath(to, data);
        } catch (KeeperException.NodeExistsException e) {
            // made meanwhile by someone else: keep it
        } catch (Exception e) {
            throw ZookeeperAPI.zkError("create " + to, e);
        }
        List<String> children = zookeeperAPI.getChildren(from);
        if (children != null) {
            for (String child : children) copy(from + "/" + child, to + "/" + child);
        }
    }

    private boolean collectionExistsQuietly(String name) {
        try {
            return collectionExists(name);
        } catch (Exception e) {
            return true;
        }
    }

    private void deleteQuietly(String path) {
        try {
            curator.delete().deletingChildrenIfNeeded().forPath(path);
        } catch (Exception e) {
            LOG.warn("Could not delete {} from ZooKeeper", path, e);
        }
    }

    /**
     * Reads the cluster state from ZooKeeper, afresh on every call.
     */
    public class ClusterStateReader {
        public ZookeeperAPI.ClusterState getClusterState() throws SolrAPIException, IOException {
            return zookeeperAPI.getClusterState();
        }
    }

    /**
     * The live Solr nodes, the children of /live_nodes ("127.0.0.1:8983_solr", ...). They are
     * read again after ZooKeeper tells that they changed; when ZooKeeper cannot be read, the last
     * known ones are given.
     */
    public class SolrLiveNodesCache {
        private volatile Set<String> liveNodes;
        private volatile Set<String> lastKnown = Collections.emptySet();
        private volatile String urlScheme = "http";
        private volatile boolean closed;
        private final Watcher watcher = new Watcher() {
            @Override
            public void process(WatchedEvent event) {
                liveNodes = null;
            }
        };

        /** The names of the live nodes, sorted. */
        public Set<String> getLiveNodes() {
            Set<String> nodes = liveNodes;
            if (nodes != null) return nodes;
            synchronized (this) {
                if (liveNodes != null) return liveNodes;
                if (closed) return lastKnown;
                try {
                    nodes = Collections.unmodifiableSet(new TreeSet<>(
                            curator.getChildren().usingWatcher(watcher).forPath(ZookeeperAPI.LIVE_NODES)));
                    urlScheme = readUrlScheme();
                    lastKnown = nodes;
                    liveNodes = nodes;
                    return nodes;
                } catch (KeeperException.NoNodeException e) {
                    lastKnown = Collections.emptySet();
                    return lastKnown;
                } catch (Exception e) {
                    if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                    LOG.warn("Could not read the live Solr nodes from ZooKeeper; giving the last known ones, {}", lastKnown, e);
                    return lastKnown;
                }
            }
        }

        /**
         * The base URL of a node, as SolrCloud derives it from the node's name:
         * "127.0.0.1:8983_solr" gives http://127.0.0.1:8983/solr (https when the cluster's
         * urlScheme property says so).
         */
        public String getBaseUrl(String nodeName) {
            int i = nodeName.indexOf('_');
            String hostAndPort = i < 0 ? nodeName : nodeName.substring(0, i);
            String path = "";
            if (i >= 0) {
                try {
                    path = URLDecoder.decode(nodeName.substring(i + 1), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
            return urlScheme + "://" + hostAndPort + (path.isEmpty() ? "" : "/" + path);
        }

        private String readUrlScheme() throws IOException {
            byte[] data = zookeeperAPI.getData("/clusterprops.json");
            if (data == null || data.length == 0) return "http";
            String scheme = SolrHttp.MAPPER.readTree(data).path("urlScheme").getTextValue();
            return scheme == null ? "http" : scheme;
        }
    }
}
