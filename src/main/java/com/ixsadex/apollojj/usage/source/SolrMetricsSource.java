/*
 * Gathers Solr usage figures: gauges for the number of search clusters, nodes, collections and
 * documents, document counts per collection type, and search request and total-time rates, both
 * overall and per type. Each figure is fetched inside its own try, so a failed poll is logged and
 * skipped while the rest are still reported. Overall totals walk every search cluster in the store
 * and every Solr collection its client lists. Per-type figures instead walk the application's
 * Collection records, keep those of the given type, and skip any whose Solr collection does not
 * exist. MBeanAggregateStats carries the running sums.
 */
package com.ixsadex.apollojj.usage.source;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollojj.common.models.Collection;
import com.ixsadex.apollojj.common.models.MetricValue;
import com.ixsadex.apollojj.common.models.SearchCluster;
import com.ixsadex.apollojj.component.CollectionComponent;
import com.ixsadex.apollojj.component.CollectionMetricHelper;
import com.ixsadex.apollojj.component.SearchClusterComponent;
import com.ixsadex.apollojj.solr.client.SolrClient;
import com.ixsadex.apollojj.solr.client.SolrCloudClient;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoBindSingleton(baseClass = ClusterMetricsSource.class, multiple = true)
public class SolrMetricsSource implements ClusterMetricsSource {
	private final static Logger LOG = LoggerFactory.getLogger(SolrMetricsSource.class);

	public static final String NUM_CLUSTERS = "solr.clusters";
	public static final String NUM_NODES = "solr.nodes";
	public static final String NUM_COLLECTIONS = "solr.collections";
	public static final String NUM_DOCS = "solr.docs";
	/**
	 * A prefix and a suffix frame the per-type keys: a type whose lowercased name is t gets
	 * solr.search.t.requests.rate and solr.search.t.totalTime.rate.
	 */
	public static final String NUM_SEARCH_REQUESTS_PREFIX = "solr.search";
	public static final String NUM_SEARCH_REQUESTS_SUFFIX = "requests.rate";
	/**
	 * The overall keys equal prefix, dot and suffix with no type in between.
	 */
	public static final String NUM_SEARCH_REQUESTS = "solr.search.requests.rate";
	public static final String SEARCH_TIME_PREFIX = "solr.search";
	public static final String SEARCH_TIME_SUFFIX = "totalTime.rate";
	public static final String SEARCH_TIME = "solr.search.totalTime.rate";

	private final CollectionComponent collectionComponent;
	private final CollectionMetricHelper collectionMetrics;
	private final SearchClusterComponent searchClusterComponent;

	@Inject
	public SolrMetricsSource(SearchClusterComponent searchClusterComponent, CollectionComponent collectionComponent, CollectionMetricHelper collectionMetrics) {
		this.searchClusterComponent = searchClusterComponent;
		this.collectionComponent = collectionComponent;
		this.collectionMetrics = collectionMetrics;
	}

	@Override
	public List<MetricValue> getMetrics() {
		List<MetricValue> metrics = new ArrayList<>();

		try {
			metrics.add(MetricValue.gauge(NUM_CLUSTERS, getNumberOfClusters()));
		} catch (IOException e) {
			LOG.warn("Could not poll Solr metric " + NUM_CLUSTERS + ", skipping", e);
		}

		try {
			metrics.add(MetricValue.gauge(NUM_NODES, getNumberOfNodes()));
		} catch (Exception e) {
			LOG.warn("Could not poll Solr metric " + NUM_NODES + ", skipping", e);
		}

		try {
			metrics.add(MetricValue.gauge(NUM_COLLECTIONS, getNumberOfCollections()));
		} catch (Exception e) {
			LOG.warn("Could not poll Solr metric " + NUM_COLLECTIONS + ", skipping", e);
		}

		try {
			metrics.add(MetricValue.gauge(NUM_DOCS, getNumberOfDocuments()));
		} catch (Exception e) {
			LOG.warn("Could not poll Solr metric " + NUM_DOCS + ", skipping", e);
		}

		// One key per enum constant, named solr.docs plus the lowercased type. Adding a constant
		// therefore adds a metric here and two rate metrics below.
		for (Collection.CollectionType collectionType : Collection.CollectionType.values()) {
			String key = NUM_DOCS + "." + collectionType.toString().toLowerCase();
			try {
				metrics.add(MetricValue.gauge(key, getNumberOfDocuments(collectionType)));
			} catch (Exception e) {
				LOG.warn("Could not poll Solr metric " + key + ", skipping", e);
			}
		}

		try {
			MBeanAggregateStats stats = getTotalSearchStats();
			// Requests and time come from one stats call and are added as a pair. If the call
			// fails, neither is reported, and the warning names only the request key.
			metrics.add(MetricValue.rate(NUM_SEARCH_REQUESTS, stats.requests));
			// The time is truncated toward zero, e.g. 12.9 becomes 12.
			metrics.add(MetricValue.rate(SEARCH_TIME, (long)stats.totalTime));
		} catch (Exception e) {
			LOG.warn("Could not poll Solr metric " + NUM_SEARCH_REQUESTS + ", skipping", e);
		}

		// Each type is polled on its own, so one failing type does not hide the others.
		for (Collection.CollectionType collectionType : Collection.CollectionType.values()) {
			String numSearchRequests = NUM_SEARCH_REQUESTS_PREFIX + "." + collectionType.toString().toLowerCase() + "." + NUM_SEARCH_REQUESTS_SUFFIX;
			String searchTime = SEARCH_TIME_PREFIX + "." + collectionType.toString().toLowerCase() + "." + SEARCH_TIME_SUFFIX;
			try {
				MBeanAggregateStats stats = getSearchStats(collectionType);
				metrics.add(MetricValue.rate(numSearchRequests, stats.requests));
				metrics.add(MetricValue.rate(searchTime, (long)stats.totalTime));
			} catch (Exception e) {
				LOG.warn("Could not poll Solr metric " + numSearchRequests + ", skipping", e);
			}
		}

		return metrics;
	}

	/**
	 * Counts the store's entries without contacting Solr, so an unreachable cluster still counts.
	 */
	private int getNumberOfClusters() throws IOException {
		return searchClusterComponent.getSearchClusterStore().getItems().size();
	}

	/**
	 * A cloud cluster adds the size of its cached live-node set, and any other cluster counts as
	 * one node. For example, cloud clusters with 3 and 2 live nodes plus one standalone cluster
	 * give 6.
	 */
	private long getNumberOfNodes() {
		long res = 0;
		List<SearchCluster> clusters = searchClusterComponent.getSearchClusterStore().getItems();
		for (SearchCluster sc : clusters) {
			if (sc.isCloud()) {
				res += ((SolrCloudClient)searchClusterComponent.getSolrClient(sc)).getSolrLiveNodesCache().getLiveNodes().size();
			} else {
				res++;
			}
		}

		return res;
	}

	/**
	 * Sums the collections each cluster's client lists. The first cluster that fails to list
	 * throws and drops the whole figure.
	 */
	private long getNumberOfCollections() throws Exception {
		long res = 0;

		List<SearchCluster> clusters = searchClusterComponent.getSearchClusterStore().getItems();
		for (SearchCluster sc : clusters) {
			SolrClient solrClient = searchClusterComponent.getSolrClient(sc);
			res += solrClient.listCollections().size();
		}

		return res;
	}

	/**
	 * Covers every Solr collection on every cluster, including ones with no Collection record. The
	 * per-type sums, which start from records, need not add up to this total.
	 */
	private long getNumberOfDocuments() throws Exception {
		long res = 0;
		List<SearchCluster> clusters = searchClusterComponent.getSearchClusterStore().getItems();
		for (SearchCluster sc : clusters) {
			SolrClient solrClient = searchClusterComponent.getSolrClient(sc);
			for (String collection : solrClient.listCollections()) {
				res += getNumberOfDocumentsInCollection(solrClient, collection);
			}
		}

		return res;
	}

	private long getNumberOfDocuments(Collection.CollectionType collectionType) throws Exception {
		long res = 0;

		java.util.Collection<Collection> collections = collectionComponent.listCollections();
		for (Collection collection : collections) {
			// Keeps only records of the requested type. The check uses enum identity.
			if (collectionType == collection.type) {
				String solrCollectionName = collection.solrParams.name;
				SolrClient solrClient = searchClusterComponent.getSolrClientForCollection(collection.id);
				// A record whose Solr collection is missing contributes zero instead of failing
				// the whole type.
				if (solrClient.collectionExists(solrCollectionName)) {
					res += getNumberOfDocumentsInCollection(solrClient, solrCollectionName);
				}
			}
		}

		return res;
	}

	/**
	 * Both document counts go through this helper, so every count is taken the same way.
	 */
	private long getNumberOfDocumentsInCollection(SolrClient solrClient, String collection) throws Exception {
		return collectionMetrics.getNumberOfDocuments(solrClient, collection);
	}

	/**
	 * Starts from zero, so with no clusters it reports 0 requests and 0 time rather than failing.
	 */
	private MBeanAggregateStats getTotalSearchStats() throws Exception {
		MBeanAggregateStats res = new MBeanAggregateStats(0, 0);
		List<SearchCluster> clusters = searchClusterComponent.getSearchClusterStore().getItems();
		for (SearchCluster sc : clusters) {
			SolrClient solrClient = searchClusterComponent.getSolrClient(sc);
			for (String collection : solrClient.listCollections()) {
				CollectionMetricHelper.RequestsAndTime item = collectionMetrics.getAggregatedSearchStats(solrClient, collection);
				res.requests += item.requests;
				res.totalTime += item.totalTime;
			}
		}

		return res;
	}

	private MBeanAggregateStats getSearchStats(Collection.CollectionType collectionType) throws Exception {
		MBeanAggregateStats res = new MBeanAggregateStats(0, 0);

		java.util.Collection<Collection> collections = collectionComponent.listCollections();
		for (Collection collection : collections) {
			if (collection.type == collectionType) {
				String solrCollectionName = collection.solrParams.name;
				SolrClient solrClient = searchClusterComponent.getSolrClientForCollection(collection.id);
				if (solrClient.collectionExists(solrCollectionName)) {
					// The per-type path passes the Collection record to the helper, while the
					// overall path passes a client and a Solr collection name.
					CollectionMetricHelper.RequestsAndTime item = collectionMetrics.getAggregatedSearchStats(collection);
					res.requests += item.requests;
					res.totalTime += item.totalTime;
				}
			}
		}

		return res;
	}

	/**
	 * totalTime is a double, as a float would hold whole numbers exactly only up to 16,777,216.
	 */
	private static class MBeanAggregateStats {
		/**
		 * Both fields are updated in place by the two stat-walking methods as they add each
		 * collection's figures.
		 */
		private long requests;
		private double totalTime;

		/**
		 * Both call sites start with zeros and accumulate from there.
		 */
		MBeanAggregateStats(long requests, double totalTime) {
			this.requests = requests;
			this.totalTime = totalTime;
		}
	}
}
