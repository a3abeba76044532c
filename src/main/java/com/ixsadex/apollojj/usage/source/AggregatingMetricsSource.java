/*
 * Builds cluster-wide usage totals by asking every registered usage service instance for its
 * metrics and summing them by name. A "nodes" gauge records how many instances were listed. Each
 * instance's metrics are merged into one map keyed by name: the first occurrence is stored, and
 * later ones add their values onto it. If no instances can be listed, an empty list comes back
 * with no node count.
 */
package com.ixsadex.apollojj.usage.source;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollojj.client.resources.UsageClientResource;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.common.models.MetricValue;
import com.ixsadex.apollojj.component.ClientComponent;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoBindSingleton(baseClass = ClusterMetricsSource.class, multiple = true)
public class AggregatingMetricsSource implements ClusterMetricsSource {
	private final static Logger LOG = LoggerFactory.getLogger(AggregatingMetricsSource.class);

	/**
	 * Shares the map with node metrics, so a node metric that is also named "nodes" is added onto
	 * the instance count.
	 */
	public static final String NUM_NODES = "nodes";

	private final ClientComponent clientComponent;

	@Inject
	public AggregatingMetricsSource(ClientComponent clientComponent) {
		this.clientComponent = clientComponent;
	}

	@Override
	public List<MetricValue> getMetrics() {
		Map<String, MetricValue> aggrMap = new HashMap<>();

		Optional<List<UsageClientResource>> maybeClients = clientComponent.getAllResourceClients(UsageClientResource.class);
		if (maybeClients.isPresent()) {
			List<UsageClientResource> clients = maybeClients.get();
			LOG.debug("Found " + clients.size() + " " + UsageClientResource.class.getName() + " service instances");

			// Counts every listed instance, including ones whose call below fails. For example,
			// three instances with one RESTError give nodes=3 but sums from only two.
			aggrMap.put(NUM_NODES, MetricValue.gauge(NUM_NODES, clients.size()));

			for (UsageClientResource client : clients) {
				List<MetricValue> nodeMetrics;

				try {
					nodeMetrics = client.getUsageMetrics(true);
				} catch (RESTError e) {
					LOG.warn("Could not read metrics from usage service", e);
					continue;
				}

				for (MetricValue metric : nodeMetrics) {
					MetricValue val = aggrMap.get(metric.getName());
					if (val == null) {
						aggrMap.put(metric.getName(), metric);
					} else {
						// Both values must be Numbers and are narrowed to long, so 2.7 plus 1
						// gives 3. The object updated here is the first node's own MetricValue,
						// changed in place.
						val.setValue(((Number)val.getValue()).longValue() + ((Number)metric.getValue()).longValue());
					}
				}
			}

			// The order follows HashMap iteration, so it can differ from call to call.
			return new ArrayList<>(aggrMap.values());
		}

		return new ArrayList<>();
	}
}
