package com.ixsadex.apollojj.resources;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollojj.client.resources.CollectionClientResource;
import com.ixsadex.apollojj.client.resources.SearchClusterClientResource;
import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.common.error.Errors;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.common.models.SearchCluster;
import com.ixsadex.apollojj.component.ClientComponent;
import com.ixsadex.apollojj.component.ConfigurationComponent;
import com.ixsadex.apollojj.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollojj.component.HistoryStore;
import com.ixsadex.apollojj.component.ItemReadStore;
import com.ixsadex.apollojj.component.SearchClusterComponent;
import com.ixsadex.apollojj.component.SearchClusterStore;
import com.ixsadex.apollojj.component.SearchClusterValidator;
import com.ixsadex.apollojj.rest.CuratorRegisteredResource;
import com.ixsadex.apollojj.rest.IfMatchHeader;
import com.ixsadex.apollojj.solr.client.InfoAPI;
import com.ixsadex.apollojj.solr.client.SolrAPIException;
import com.ixsadex.apollojj.solr.client.SolrClient;
import com.ixsadex.apollojj.solr.client.SolrCloudClient;
import com.ixsadex.apollojj.solr.client.StandaloneSolrClient;
import com.ixsadex.apollojj.solr.client.ZookeeperAPI;
import com.netflix.governator.annotations.AutoBindSingleton;
import com.sun.jersey.api.client.ClientResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * class for REST operations on search clusters
 */
@ServiceName("searchCluster")
@Path("/searchCluster")
@Produces("application/json")
@Consumes("application/json")
@AutoBindSingleton
@Singleton
public class SearchClusterResource extends CuratorRegisteredResource implements SearchClusterClientResource {

    /**
     * Injected per request into this singleton. The get, create and update methods add ETag
     * headers to it.
     */
    @Context
    private HttpServletResponse response;

    private final ClientComponent clientComponent;
    private final SearchClusterStore store;
    private final SearchClusterComponent searchClusterComponent;
    private CollectionClientResource collectionResource;

    private final SearchClusterValidator searchClusterValidator;


    @Inject
    public SearchClusterResource(SearchClusterStore store,
                                 CuratorServiceRegistryComponent serviceRegistry,
                                 HistoryStore historyStore,
                                 ConfigurationComponent config,
                                 ServletContext context,
                                 ClientComponent clientComponent,
                                 SearchClusterComponent searchClusterComponent,
                                 SearchClusterValidator searchClusterValidator) throws Exception {
        super(serviceRegistry, historyStore, config, context);
        this.store = store;
        this.clientComponent = clientComponent;
        this.searchClusterComponent = searchClusterComponent;
        this.searchClusterValidator = searchClusterValidator;
    }

    @Override
    @GET
    @Produces("application/json")
    public Collection<SearchCluster> listSearchClusters() throws RESTError {
        return store.getItems();
    }

    /**
     * gets information about the search cluster with the given id
     * @param id id of the search cluster to get information about
     * @return json document containing information about the search cluster with id {@code id}
     * @throws RESTError
     */
    @Override
    @GET
    @Path("{id}")
    @Produces("application/json")
    public SearchCluster getSearchCluster(@PathParam("id") String id) throws RESTError {
        // A null id is rejected with 400 before the store is read.
        if (id == null) throw new RESTError(ClientResponse.Status.BAD_REQUEST, Errors.General, "id must be provided");
        ItemReadStore.ItemAndVersion<SearchCluster> sc = store.getItem(id);
        if (sc.isPresent()) {
            // A weak ETag is built from the store version. Clients send it back in If-Match on PUT
            // and DELETE.
            final EntityTag t = new EntityTag(Integer.toString(sc.version()), true);
            response.addHeader("ETag", t.toString());
            return sc.get();
        } else {
            throw new RESTError(ClientResponse.Status.NOT_FOUND, Errors.General);
        }
    }

    /**
     * creates a new search cluster using the provided SearchCluster json.  If not present, the id of the new cluster will be generated as a random uuid.
     * @param cluster SearchCluster json with info about the cluster
     * @return SearchCluster json for new cluster
     * @throws RESTError
     */
    @Override
    @POST
    @Consumes("application/json")
    @Produces("application/json")
    public SearchCluster createSearchCluster(SearchCluster cluster) throws RESTError {
        SearchCluster sc;
        if (cluster.getId() == null) {
            sc = cluster.newId(UUID.randomUUID().toString());
        } else {
            sc = cluster;
        }


        // validate the cluster info before storing it...
        validateSearchCluster(sc);
        // Validation has already passed, so an invalid cluster is never stored.
        final int newVersion = store.putItem(sc.getId(), sc, -99, true);
        final EntityTag t = new EntityTag(Integer.toString(newVersion), true);
        response.addHeader("ETag", t.toString());
        return sc;
    }

    private void validateSearchCluster(SearchCluster sc) throws RESTError {
        String res = searchClusterValidator.validate(sc);
        if (res != null) {
            throw new RESTError(ClientResponse.Status.BAD_REQUEST, Errors.General, "Cannot validate " + sc + ": " + res);
        }
    }

    /**
     * delete the SearchCluster with the given id.
     *
     * @param id id of the SearchCluster to delete
     * @param ifMatch "If-Match" header used for optimistic concurrency when deleting items
     * @throws RESTError
     */
    @Override
    @DELETE
    @Path("{id}")
    public void deleteSearchCluster(
            @PathParam("id")
            String id,
            @HeaderParam("If-Match")
            @DefaultValue("\"-1\"")
            IfMatchHeader ifMatch) throws RESTError {
        // Existence is checked before usage. An unknown id gives 404 even when the collection
        // service is down.
        if (!store.hasItem(id)) throw new RESTError(ClientResponse.Status.NOT_FOUND, Errors.General, "SearchCluster '" + id + "' does not exist");
        if (searchClusterIsUsed(id)) throw new RESTError(ClientResponse.Status.BAD_REQUEST, Errors.General, "SearchCluster '" + id + "' is still being used by " +
                "collections and cannot be deleted");
        // The flush runs before the store delete. If the delete then fails, the flush has already
        // happened.
        searchClusterComponent.flushSearchClusterId(id);
        // A false result is reported as 404, for example when the item is gone by the time of the
        // delete.
        if (!store.deleteItem(id, ifMatch.toInt())) {
            throw new RESTError(ClientResponse.Status.NOT_FOUND, Errors.General, "SearchCluster '" + id + "' does not exist");
        }
    }

    /**
     * Returns true when any collection's searchClusterId equals id. If the collection client is
     * unavailable it throws 503 instead of assuming the cluster is unused.
     */
    private boolean searchClusterIsUsed(String id) throws RESTError {
        if (getCollectionResource() != null) {
            for (com.ixsadex.apollojj.common.models.Collection collection : getCollectionResource().getCollections()) {
                if (collection.searchClusterId != null && collection.searchClusterId.equals(id)) return true;
            }
            return false;
        } else {
            throw new RESTError(ClientResponse.Status.SERVICE_UNAVAILABLE, Errors.General, "Collection service is unavailable; unable to check if the searchCluster is currently in use");
        }
    }

    /**
     * adds or updates the searchCluster with the provided id and SearchCluster json.
     *
     * @param id id of the SearchCluster to add or update
     * @param ifMatch "If-Match" header used for optimistic concurrency when adding or updating items
     * @param cluster searchCluster json used to add/update the search cluster
     * @return the stored SearchCluster
     * @throws RESTError
     */
    @Override
    @PUT
    @Path("{id}")
    @Consumes("application/json")
    @Produces("application/json")
    public SearchCluster createOrUpdateSearchCluster(
            @PathParam("id")
            String id,
            @HeaderParam("If-Match")
            @DefaultValue("\"-1\"")
            IfMatchHeader ifMatch,
            SearchCluster cluster) throws RESTError {
        // An unknown id is handled as a create under the path id, and If-Match is not consulted. A
        // body id that differs from the path id is refused below, as for an update.
        if (!store.hasItem(id) && (cluster.getId() == null || cluster.getId().equals(id))) {
            return createSearchCluster(cluster.newId(id));
        }
        // The body id must be absent or equal to the path id. The path id is applied through newId
        // and its result used from here on.
        if (cluster.getId() == null || cluster.getId().equals(id)) {
            cluster = cluster.newId(id);
        } else {
            throw new RESTError(ClientResponse.Status.BAD_REQUEST, Errors.General, "ID in JSON payload must match ID in URI path");
        }

        final ItemReadStore.ItemAndVersion<SearchCluster> itemAndVersion = store.getItem(id);
        final SearchCluster oldCluster = itemAndVersion.get();

        // Only a change of connect string triggers the usage check, validation and flush. Other
        // field changes are stored directly.
        if (!oldCluster.getConnectString().equals(cluster.getConnectString())) {
             // if the connect strings differ then we should ensure that the old one isn't used, then validate and save the new one
            if (searchClusterIsUsed(id)) throw new RESTError(ClientResponse.Status.BAD_REQUEST, Errors.General, "SearchCluster '" + id + "' is still being used by " +
                    "collections and cannot be updated");

            validateSearchCluster(cluster);
            // The flush comes after validation, so a rejected update leaves the flushed state
            // untouched.
            searchClusterComponent.flushSearchClusterId(id);
        }

        // The write is conditional on the If-Match version, and the returned version becomes the
        // new ETag.
        final int newVersion = store.putItem(id, cluster, ifMatch.toInt());
        final EntityTag t = new EntityTag(Integer.toString(newVersion), true);
        response.addHeader("ETag", t.toString());
        return cluster;
    }

    /**
     * Returns the Solr cluster status for all the servers in the Solr cluster.
     * @param id the searchCluster id
     * @return json document with the results
     * @throws RESTError
     */
    @GET
    @Path("{id}/nodes")
    @Consumes("application/json")
    @Produces("application/json")
    public Set<Node> getClusterState(@PathParam("id") String id) throws RESTError {
        // An unknown id gives 404 here. This call also sets an ETag header on the response.
        final SearchCluster searchCluster = getSearchCluster(id);
        final Set<Node> nodes = new HashSet<>();
        if (searchCluster.isCloud()) {
            // use sorted set so that we can put states in order (ACTIVE is lowest)
            final Map<String, SortedSet<Node>> allNodes = new HashMap<>();
            // This calls getSearchCluster a second time. That reads the store again and adds
            // another ETag header.
            final SolrCloudClient solrClient = getSolrCloudClient(id);
            try {
                final ZookeeperAPI.ClusterState clusterState = solrClient.getZookeeperAPI().getClusterState();
                if (clusterState.collections != null) {
                    for (ZookeeperAPI.CollectionInfo collection : clusterState.collections.values()) {
                        if (collection != null) {
                            for (ZookeeperAPI.ShardInfo shardInfo : collection.shards.values()) {
                                if (shardInfo != null) {
                                    for (ZookeeperAPI.ReplicaInfo replicaInfo: shardInfo.replicas.values()) {
                                        if (replicaInfo != null) {
                                            final Node n = new Node(replicaInfo.nodeName, replicaInfo.baseUrl, replicaInfo.state);
                                            // Replicas are grouped by node name plus base URL, the
                                            // same two fields Node.equals uses. State is
                                            // deliberately not part of the key.
                                            final String key = getKey(n);
                                            if (!allNodes.containsKey(key)) {
                                                // The TreeSet treats two Nodes with the same state
                                                // rank as equal, so it keeps only one Node per
                                                // state. The set is ordered best state first.
                                                allNodes.put(key, new TreeSet<>(stateComparator));
                                            }
                                            allNodes.get(key).add(n);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Each name and base URL contributes one Node with its best state. Example: a
                // server holding one active and one down replica is reported "active".
                nodes.addAll(collapseAllNodes(allNodes));
            } catch (SolrAPIException e) {
                throw new RESTError(ClientResponse.Status.INTERNAL_SERVER_ERROR, Errors.General, "Error communicating with Solr: ", e);
            } catch (IOException e) {
                throw new RESTError(ClientResponse.Status.INTERNAL_SERVER_ERROR, Errors.ZooKeeper, "Error communicating with ZK: ", e);
            }
        } else {
            // use admin APIs to get status
            final StandaloneSolrClient client = (StandaloneSolrClient) searchClusterComponent.getSolrClientForSearchCluster(searchCluster.getId());
            // The result of the core status call is not used. Success reports "active", and any
            // Solr or I/O failure reports "down".
            String status = "active";
            try {
                client.getCoreAdminAPI().getAllCoreStatus();
            } catch (SolrAPIException e) {
                status = "down";
            } catch (IOException e) {
                status = "down";
            }
            // The cluster id is used as the node name here, because there is no cluster state to
            // take one from.
            nodes.add(new Node(searchCluster.getId(), client.getBaseUri(), status));
        }
        return nodes;
    }

    /**
     * Each set gets at least one Node when it is created, so first() never meets an empty set.
     * first() is the best-ranked state for that name and base URL.
     */
    private Collection<Node> collapseAllNodes(Map<String, SortedSet<Node>> allNodes) {
        final List<Node> n = new ArrayList<Node>(allNodes.size());
        for (SortedSet<Node> nodes : allNodes.values()) {
            // pick first since these are sorted by desired status
            n.add(nodes.first());
        }
        return n;
    }

    private String getKey(Node n) {
        return n.getName() + "||" + n.getBaseUrl();
    }

    /**
     * retrieves the Solr system info information for the provided searchCluster.
     * @param id id of the searchCluster
     * @param nodeName name of the specific Solr node to retrieve SystemInfo for.  Ignored if the searchCluster is not a Solr cloud cluster.
     * @param allNodes whether or not to retrieve SystemInfo for all nodes in the Solr cloud cluster. Only applies when getting info from a Solr cloud
     *                 cluster.  If false and no node name is given, only the SystemInfo of the client's default node will be returned.
     * @return map with key value pairs of (node name, {@code systemInfo}) for each requested node in the Solr cluster. Will only contain one
     * entry, keyed by {@code id}, if the search cluster uses a StandaloneSolrClient.
     * @throws RESTError
     */
    @Override
    @GET
    @Path("{id}/systemInfo")
    @Consumes("application/json")
    @Produces("application/json")
    public Map<String, InfoAPI.SystemInfo> getSystemInfo(@PathParam("id") String id,
                                                 @QueryParam("nodeName") String nodeName,
                                                 @QueryParam("all") Boolean allNodes) throws RESTError {
        final SearchCluster searchCluster = getSearchCluster(id);
        final SolrClient solrClient = searchClusterComponent.getSolrClient(searchCluster);
        try {
            if (solrClient instanceof StandaloneSolrClient) {
                return Collections.singletonMap(id, solrClient.getInfoAPI().getSystemInfo());
            } else {
                // A missing "all" parameter is treated as false.
                if (allNodes == null || !allNodes) {
                    if (nodeName != null) { // they gave us a node name, so use that
                        final Map<String, String> nodeNameToURIMap = getNodeNameToBaseUriMap((SolrCloudClient) solrClient);
                        // The node name becomes a base URL, which then selects the InfoAPI. An
                        // unknown name finds no InfoAPI and gives 400.
                        final InfoAPI api = ((SolrCloudClient) solrClient).getInfoAPIs().get(nodeNameToURIMap.get(nodeName));
                        if (api == null) throw new RESTError(ClientResponse.Status.BAD_REQUEST, Errors.General, "No node named '" + nodeName + "' found");
                        return Collections.singletonMap(nodeName, api.getSystemInfo());
                    } else {
                        // return only the system info for the client's default node.
                        final Map<String, String> uriToNodeNameMap = getBaseUriToNodeNameMap((SolrCloudClient) solrClient);
                        final InfoAPI api = solrClient.getInfoAPI();
                        // The key is the node whose cluster-state baseUrl equals this API's base
                        // URI. If no replica lists that URI, the key is null.
                        final String name = uriToNodeNameMap.get(api.getBaseUri());
                        return Collections.singletonMap(name, api.getSystemInfo());
                    }
                } else {
                    // return system info for all nodes.
                    final Map<String, InfoAPI.SystemInfo> list = new HashMap<>();
                    final Map<String, String> uriToNodeNameMap = getBaseUriToNodeNameMap((SolrCloudClient) solrClient);
                    for (Map.Entry<String, InfoAPI> infoAPI : ((SolrCloudClient) solrClient).getInfoAPIs().entrySet()) {
                        // The InfoAPI map is keyed by base URI and translated back to node names.
                        // Entries without a matching name share the null key.
                        list.put(uriToNodeNameMap.get(infoAPI.getKey()), infoAPI.getValue().getSystemInfo());
                    }
                    return list;
                }
            }
        } catch (SolrAPIException e) {
            throw new RESTError(ClientResponse.Status.INTERNAL_SERVER_ERROR, Errors.General, "Error communicating with Solr: ", e);
        } catch (IOException e) {
            throw new RESTError(ClientResponse.Status.INTERNAL_SERVER_ERROR, Errors.ZooKeeper, "Error communicating with ZK: ", e);
        }
    }

    private Map<String, String> getBaseUriToNodeNameMap(SolrCloudClient solrClient) throws SolrAPIException, IOException {
        // The cast holds because getNodeNameToBaseUriMap always builds a HashBiMap. The inverse
        // maps each base URL back to its node name.
        return ((BiMap<String, String>) getNodeNameToBaseUriMap(solrClient)).inverse();
    }

    /**
     * Only nodes that host at least one replica appear here. With no collections the map is empty.
     */
    private Map<String, String> getNodeNameToBaseUriMap(SolrCloudClient solrClient) throws SolrAPIException, IOException {
        final BiMap<String, String> map = HashBiMap.create();
        final ZookeeperAPI.ClusterState clusterState = solrClient.getZookeeperAPI().getClusterState();
        if (clusterState.collections != null) {
            for (ZookeeperAPI.CollectionInfo collection : clusterState.collections.values()) {
                if (collection != null) {
                    for (ZookeeperAPI.ShardInfo shardInfo : collection.shards.values()) {
                        if (shardInfo != null) {
                            for (ZookeeperAPI.ReplicaInfo replicaInfo: shardInfo.replicas.values()) {
                                if (replicaInfo != null) {
                                    // A BiMap rejects a base URL that is already bound to a
                                    // different node name, and put throws
                                    // IllegalArgumentException. Repeating the same name and URL
                                    // pair, once for every replica on a node, changes nothing.
                                    map.put(replicaInfo.nodeName, replicaInfo.baseUrl);
                                }
                            }
                        }
                    }
                }
            }
        }
        return map;
    }

    private SolrCloudClient getSolrCloudClient(String id) throws RESTError {
        final SearchCluster searchCluster = getSearchCluster(id);
        final SolrClient solrClient = searchClusterComponent.getSolrClientForSearchCluster(id);
        if (!searchCluster.isCloud()) {
            throw new RESTError(ClientResponse.Status.NOT_FOUND, Errors.General,
                    "SearchCluster '" + id + "' is not a SolrCloud cluster; it has no Zookeeper information");
        }
        return (SolrCloudClient) solrClient;
    }


    /**
     * Node in a solr cluster
     */
    public static class Node {
        final String name;
        final String baseUrl;
        final String state;


        @JsonCreator
        public Node(@JsonProperty("name") String name, @JsonProperty("baseUrl") String baseUrl, @JsonProperty("state") String state) {
            this.name = name;
            this.baseUrl = baseUrl;
            this.state = state;
        }

        @JsonProperty("name")
        public String getName() {
            return name;
        }

        @JsonProperty("baseUrl")
        public String getBaseUrl() {
            return baseUrl;
        }

        @JsonProperty("state")
        public String getState() {
            return state;
        }

        /**
         * Equality and hashCode cover name and baseUrl only, never state. The HashSet in
         * getClusterState relies on this, so a node can appear there only once.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Node)) return false;

            Node node = (Node) o;

            if (baseUrl != null ? !baseUrl.equals(node.baseUrl) : node.baseUrl != null) return false;
            if (name != null ? !name.equals(node.name) : node.name != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = name != null ? name.hashCode() : 0;
            result = 31 * result + (baseUrl != null ? baseUrl.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "Node{" +
                    "name='" + name + '\'' +
                    ", baseUrl='" + baseUrl + '\'' +
                    ", state='" + state + '\'' +
                    '}';
        }
    }


    /**
     * Comparator which compares two replica states to know which one should takes precedent when there are discrepancies between
     * multiple replicas backing a shard.  The order is 'active', 'recovering', 'down', 'failed', 'gone'
     */
    public static class StateComparator implements Comparator<Node> {
        /**
         * Ranks replica states from best (1) to worst (5); this order decides which state a node
         * is reported with when its replicas disagree. Example: replicas in "recovering" (2) and
         * "down" (3) on the same node give "recovering".
         */
        private static Map<String, Integer> states = ImmutableMap.of("active", 1, "recovering", 2, "down", 3, "failed", 4, "gone", 5);

        @Override
        public int compare(Node o1, Node o2) {
            // A state missing from the map ranks at Integer.MAX_VALUE, after "gone". Example: an
            // unrecognised state against "gone" compares as MAX_VALUE against 5, so "gone" wins.
            Integer o1Ord = Integer.MAX_VALUE;
            Integer o2Ord = Integer.MAX_VALUE;
            if (states.containsKey(o1.getState())) {
                o1Ord = states.get(o1.getState());
            }
            if (states.containsKey(o2.getState())) {
                o2Ord = states.get(o2.getState());
            }
            return o1Ord.compareTo(o2Ord);
        }
    }
    /**
     * Shared by every getClusterState call. The comparator keeps no state of its own.
     */
    private static StateComparator stateComparator = new StateComparator();


    /**
     * The client is cached only once it is non-null. Until then the lookup is repeated on every
     * call.
     */
    private CollectionClientResource getCollectionResource() {
        if (collectionResource == null) {
            collectionResource = clientComponent.getResourceClient(CollectionClientResource.class).orNull();
        }
        return collectionResource;
    }

}
