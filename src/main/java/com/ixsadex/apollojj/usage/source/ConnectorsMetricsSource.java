/*
 * Turns the connectors service's usage counts into gauges, one per name-to-count entry it returns.
 * The resource client is looked up on every call. If the client is absent, the service is
 * unavailable, or the request fails with a REST error, a warning is logged and an empty list is
 * returned, so these failures never reach the caller.
 */
package com.ixsadex.apollojj.usage.source;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollojj.client.ClientResourceFactory;
import com.ixsadex.apollojj.client.resources.ConnectorsClientResource;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.common.models.MetricValue;
import com.ixsadex.apollojj.component.ClientComponent;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoBindSingleton(baseClass = ClusterMetricsSource.class, multiple = true)
public class ConnectorsMetricsSource implements ClusterMetricsSource {
	private static Logger LOG = LoggerFactory.getLogger(ConnectorsMetricsSource.class);

	private final ClientComponent clientComponent;

	@Inject
	public ConnectorsMetricsSource(ClientComponent clientComponent) {
		this.clientComponent = clientComponent;
	}

	@Override
	public List<MetricValue> getMetrics() {
		List<MetricValue> res = new ArrayList<>();

		Optional<ConnectorsClientResource> maybeResource = clientComponent.getResourceClient(ConnectorsClientResource.class);
		// An absent client and a ServiceNotAvailableException log the same text, but only the
		// exception case carries a stack trace.
		if (!maybeResource.isPresent()) {
			LOG.warn("Connectors service is not available, unable to retrieve connectors usage metrics");
			return res;
		}

		try {
			// The caught exceptions can come only from this call, so on failure nothing has been
			// added and the list stays empty rather than half filled.
			Map<String, Long> usageNumbers = maybeResource.get().getUsageNumbers();

			for (Map.Entry<String, Long> entry : usageNumbers.entrySet()) {
				// Gauges appear in the iteration order of the returned map, with each name kept as
				// the service reported it.
				res.add(MetricValue.gauge(entry.getKey(), entry.getValue()));
			}
		} catch (ClientResourceFactory.ServiceNotAvailableException e) {
			LOG.warn("Connectors service is not available, unable to retrieve connectors usage metrics", e);
		} catch (RESTError e) {
			LOG.warn("Unable to retrieve connectors usage metrics", e);
		}

		return res;
	}
}
