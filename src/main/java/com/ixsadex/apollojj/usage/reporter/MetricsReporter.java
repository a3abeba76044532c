/*
 * Contract for sinks that accept one list of collected MetricValue entries per call.
 */
package com.ixsadex.apollojj.usage.reporter;

import com.ixsadex.apollojj.common.models.MetricValue;

import java.util.List;

public interface MetricsReporter {
	public void report(List<MetricValue> metrics);
}
