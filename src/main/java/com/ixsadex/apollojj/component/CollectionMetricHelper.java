/*
 * Gathers search request counts and total request time from the SearchHandler MBeans, and counts a
 * collection's documents. Stats for one collection resolve its search cluster and Solr client,
 * then sum the MBean stats of its cores. On SolrCloud those cores are every active replica; on a
 * standalone server there is a single core named after the collection.
 * getTrackedCollectionSearchStats adds up these per-collection results over every collection
 * listed by CollectionComponent.
 */
package com.ixsadex.apollojj.component;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollojj.common.models.SearchCluster;
import com.ixsadex.apollojj.solr.client.MBeanAPI;
import com.ixsadex.apollojj.solr.client.SearchAPI;
import com.ixsadex.apollojj.solr.client.SolrAPIException;
import com.ixsadex.apollojj.solr.client.SolrClient;
import com.ixsadex.apollojj.solr.client.SolrCloudClient;
import com.ixsadex.apollojj.solr.client.StandaloneSolrClient;
import com.ixsadex.apollojj.solr.client.ZookeeperAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

@Singleton
public class CollectionMetricHelper {
  private final SearchClusterComponent searchClusterComponent;
  private final CollectionComponent collectionComponent;
  private final ClientComponent client;
  /**
   * Only MBeans of this handler class are summed, so other request handlers are not counted.
   */
  private static final String SEARCH_HANDLER = "org.apache.solr.handler.component.SearchHandler";


  @Inject
  public CollectionMetricHelper(SearchClusterComponent searchClusterComponent, CollectionComponent collectionComponent, ClientComponent client) {
    this.searchClusterComponent = searchClusterComponent;
    this.collectionComponent = collectionComponent;
    this.client = client;
  }

  /**
   * A failure for any one collection aborts the whole sum, with no partial result. For example,
   * collections with (10 requests, 2.5 time) and (4, 1.0) give (14, 3.5).
   */
  public RequestsAndTime getTrackedCollectionSearchStats() throws Exception {
    long requests = 0;
    double totalTime = 0;
    Collection<com.ixsadex.apollojj.common.models.Collection> collections = collectionComponent.listCollections();
    for(com.ixsadex.apollojj.common.models.Collection collection : collections) {
      RequestsAndTime item = getAggregatedSearchStats(collection);
      requests += item.requests;
      totalTime += item.totalTime;
    }
    return new RequestsAndTime(requests, totalTime);
  }

  /**
   * Sums the search handler request counts and times across the cores of a collection.
   */
  public RequestsAndTime getAggregatedSearchStats(com.ixsadex.apollojj.common.models.Collection collection) throws Exception {
    SearchCluster sc = searchClusterComponent.getSearchCluster(collection);
    SolrClient solrClient = searchClusterComponent.getSolrClient(sc);
    // Uses the Solr-side name from solrParams, which can differ from the collection id.
    return getAggregatedSearchStats(solrClient, collection.solrParams.name);
  }

  /**
   * Returns zero requests and zero time when the collection does not exist in Solr, rather than
   * failing.
   */
  public RequestsAndTime getAggregatedSearchStats(SolrClient solrClient, String collection) throws Exception {
    long requests = 0;
    double totalTime = 0d;
      MBeanAPI mbeanApi;
      String core;

      if (solrClient.collectionExists(collection)) {

        if (solrClient instanceof SolrCloudClient) {
          List<MBeanEndpointAndCore> instances = new ArrayList<>();

          // The collection's shards are looked up by its Solr name in the cluster state read
          // through the cloud client.
          ZookeeperAPI.ClusterState clusterState = ((SolrCloudClient)solrClient).getClusterStateReader().getClusterState();
          Map<String, ZookeeperAPI.ShardInfo> shards = clusterState.collections.get(collection).shards;
          for (Map.Entry<String, ZookeeperAPI.ShardInfo> shardEntry : shards.entrySet()) {
            for (Map.Entry<String, ZookeeperAPI.ReplicaInfo> replicaEntry : shardEntry.getValue().replicas.entrySet()) {
              // Only replicas in the "active" state are polled, and each gets its own MBeanAPI on
              // its base URL. Active replicas of the same shard are all counted: two replicas
              // reporting 10 and 5 requests add 15.
              if ("active".equals(replicaEntry.getValue().state)) {
                ZookeeperAPI.ReplicaInfo replica = replicaEntry.getValue();
                String baseUrl = replicaEntry.getValue().baseUrl;
                core = replica.core;

                mbeanApi = new MBeanAPI(client.getJerseyClient(), client.getMetricRegistry(), baseUrl);
                instances.add(new MBeanEndpointAndCore(mbeanApi, core));
              }
            }
          }
          // Endpoints are gathered first and queried afterwards; a failing MBean query ends the
          // method with no partial total.
          for (MBeanEndpointAndCore instance : instances) {

            Map<String, MBeanAPI.MBeanInfo> mbeans = instance.endpoint.getQueryMBeansOfClass(instance.core, SEARCH_HANDLER);
            for (Map.Entry<String, MBeanAPI.MBeanInfo> entry : mbeans.entrySet()) {
              MBeanAPI.MBeanStats stats = entry.getValue().stats;
              // MBeans that carry no stats add nothing to either sum.
              if (stats != null) {
                requests += stats.requests;
                totalTime += stats.totalTime;
              }
            }
          }

        } else {
          List<MBeanEndpointAndCore> instances = new ArrayList<>();
          // A standalone client exposes one MBean endpoint, and the core name used on it is the
          // collection name itself.
          mbeanApi = ((StandaloneSolrClient)solrClient).getMBeanAPI();
          instances.add(new MBeanEndpointAndCore(mbeanApi, collection));

          for (MBeanEndpointAndCore instance : instances) {
            Map<String, MBeanAPI.MBeanInfo> mbeans = instance.endpoint.getQueryMBeansOfClass(instance.core, SEARCH_HANDLER);
            for (Map.Entry<String, MBeanAPI.MBeanInfo> entry : mbeans.entrySet()) {
              MBeanAPI.MBeanStats stats = entry.getValue().stats;
              if (stats != null) {
                requests += stats.requests;
                totalTime += stats.totalTime;
              }
            }
          }
        }
      }
      return new RequestsAndTime(requests, totalTime);
    }

  /**
   * Couples an MBean endpoint with the core name to query on it.
   */
  private static class MBeanEndpointAndCore {
    public MBeanAPI endpoint;
    public String core;

    public MBeanEndpointAndCore(MBeanAPI endpoint, String core) {
      this.endpoint = endpoint;
      this.core = core;
    }
  }

  public long getNumberOfDocuments(SolrClient solrClient, String solrCollectionName) throws SolrAPIException, IOException {
    // Counts documents with a match-all query. rows=0 asks for no documents back and group=false
    // turns grouping off, so only numFound is read.
    SearchAPI.SearchRequest req = new SearchAPI.SearchRequest(solrCollectionName, "*:*", "select");
    req.additionalParams.add("rows", "0");
    req.additionalParams.add("group", "false");
    return solrClient.getSearchAPI().doSearch(req).response.numFound;
  }

  /**
   * Pairs a request count with the summed totalTime as the MBean stats report it, with no unit
   * conversion.
   */
  public static class RequestsAndTime {
    public final long requests;
    public final double totalTime;

    public RequestsAndTime(long requests, double time) {
      this.requests = requests;
      this.totalTime = time;
    }
  }

}
