/*
 * Describes this server with seven gauges. A fixed product name and the version, commit and build
 * number come from configuration; the operating system, JVM and CPU core count come from the
 * running process. Nothing is cached, so every call reads the values afresh.
 */
package com.ixsadex.apollojj.usage.source;

import com.google.inject.Inject;
import com.ixsadex.apollojj.common.models.MetricValue;
import com.ixsadex.apollojj.component.ConfigurationComponent;

import java.util.ArrayList;
import java.util.List;

public class ServerInfoMetricsSource implements MetricsSource {
	private final ConfigurationComponent config;

	@Inject
	public ServerInfoMetricsSource(ConfigurationComponent config) {
		this.config = config;
	}

	@Override
	public List<MetricValue> getMetrics() {
		List<MetricValue> res = new ArrayList<>();

		res.add(MetricValue.gauge("product", "apollo"));
		res.add(MetricValue.gauge("current_product_version", config.getAppVersion()));
		res.add(MetricValue.gauge("git_sha", config.getGitCommit()));
		res.add(MetricValue.gauge("build_number", config.getBuildNumber()));
		// Joins name and architecture read from JVM system properties, giving a value such as
		// "Linux (amd64)".
		res.add(MetricValue.gauge("os_version", System.getProperty("os.name") + " (" + System.getProperty("os.arch") + ")"));
		res.add(MetricValue.gauge("java_version", System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")"));
		// The core count is reported as a string, such as "8", not as a number.
		res.add(MetricValue.gauge("num_cpu_cores", Integer.toString(Runtime.getRuntime().availableProcessors())));

		return res;
	}
}
