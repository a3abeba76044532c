/*
 * Writes each list of metrics to the application log as one info line built from the list's
 * toString, and sends it nowhere else.
 */
package com.ixsadex.apollojj.usage.reporter;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollojj.common.models.MetricValue;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class LoggingMetricsReporter implements MetricsReporter {
	private final static Logger LOG = LoggerFactory.getLogger(LoggingMetricsReporter.class);

	@Inject
	public LoggingMetricsReporter() {
		super();
	}

	@Override
	public void report(List<MetricValue> metrics) {
		LOG.info("Metrics to report: " + metrics.toString());
	}
}
