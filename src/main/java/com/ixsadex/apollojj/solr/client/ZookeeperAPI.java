package com.ixsadex.apollojj.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.KeeperException;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.type.TypeReference;

/**
 * What SolrCloud keeps in its ZooKeeper, read through a CuratorFramework connected to it (with
 * Solr's chroot, e.g. 127.0.0.1:2181/solr).
 */
public class ZookeeperAPI {
    static final String CLUSTER_STATE = "/clusterstate.json";
    static final String COLLECTIONS = "/collections";
    static final String LIVE_NODES = "/live_nodes";
    static final String CONFIGS = "/configs";

    private static final TypeReference<Map<String, CollectionInfo>> COLLECTIONS_TYPE =
            new TypeReference<Map<String, CollectionInfo>>() {};

    private final CuratorFramework curator;
    private final MetricRegistry metrics;

    public ZookeeperAPI(CuratorFramework curator, MetricRegistry metrics) {
        this.curator = curator;
        this.metrics = metrics;
    }

    /**
     * The collections with their shards and replicas: /clusterstate.json, plus
     * /collections/{name}/state.json for collections kept apart from it.
     */
    public ClusterState getClusterState() throws SolrAPIException, IOException {
        Timer.Context timer = metrics == null ? null : metrics.timer(MetricRegistry.name("solr", "zk", "clusterstate")).time();
        try {
            ClusterState state = new ClusterState();
            state.collections = new TreeMap<>();
            byte[] legacy = getData(CLUSTER_STATE);
            if (legacy != null) state.collections.putAll(parse(legacy, CLUSTER_STATE));
            List<String> names = getChildren(COLLECTIONS);
            if (legacy == null && names == null) {
                throw new SolrAPIException("ZooKeeper holds no SolrCloud cluster here: there is neither "
                        + CLUSTER_STATE + " nor " + COLLECTIONS);
            }
            if (names != null) {
                for (String name : names) {
                    if (state.collections.containsKey(name)) continue;
                    String path = COLLECTIONS + "/" + name + "/state.json";
                    byte[] data = getData(path);
                    if (data != null) state.collections.putAll(parse(data, path));
                }
            }
            return state;
        } finally {
            if (timer != null) timer.stop();
        }
    }

    private static Map<String, CollectionInfo> parse(byte[] data, String path) throws IOException {
        if (data.length == 0) return new TreeMap<>();
        try {
            Map<String, CollectionInfo> res = SolrHttp.MAPPER.readValue(data, COLLECTIONS_TYPE);
            return res == null ? new TreeMap<String, CollectionInfo>() : res;
        } catch (IOException e) {
            throw new IOException("Could not read " + path + " from ZooKeeper: " + e.getMessage(), e);
        }
    }

    /** The node's data (empty when it has none), or null when there is no such node. */
    byte[] getData(String path) throws IOException {
        try {
            byte[] data = curator.getData().forPath(path);
            return data == null ? new byte[0] : data;
        } catch (KeeperException.NoNodeException e) {
            return null;
        } catch (Exception e) {
            throw zkError("read " + path, e);
        }
    }

    /** The node's children, or null when there is no such node. */
    List<String> getChildren(String path) throws IOException {
        try {
            return curator.getChildren().forPath(path);
        } catch (KeeperException.NoNodeException e) {
            return null;
        } catch (Exception e) {
            throw zkError("list " + path, e);
        }
    }

    static IOException zkError(String what, Exception e) {
        if (e instanceof InterruptedException) {
            Thread.currentThread().interrupt();
            InterruptedIOException ie = new InterruptedIOException("Interrupted while trying to " + what + " in ZooKeeper");
            ie.initCause(e);
            return ie;
        }
        if (e instanceof IOException) return (IOException) e;
        return new IOException("Could not " + what + " in ZooKeeper: " + e.getMessage(), e);
    }

    /** The collections by name. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ClusterState {
        public Map<String, CollectionInfo> collections;
    }

    /** A collection: its shards by name ("shard1", ...). */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CollectionInfo {
        public Map<String, ShardInfo> shards;
    }

    /** A shard: its state ("active", ...), hash range and replicas by name ("core_node1", ...). */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ShardInfo {
        public String state;
        public String range;
        public Map<String, ReplicaInfo> replicas;
    }

    /**
     * A replica: the core that holds it, the node ("127.0.0.1:8983_solr") and its base URL
     * ("http://127.0.0.1:8983/solr"), its state ("active", "recovering", "down", ...) and whether it
     * leads its shard.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ReplicaInfo {
        public String core;
        @JsonProperty("node_name")
        public String nodeName;
        @JsonProperty("base_url")
        public String baseUrl;
        public String state;
        public Boolean leader;
    }
}
