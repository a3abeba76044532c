/*
 * Contract for any component that yields a list of MetricValue entries on request.
 */
package com.ixsadex.apollojj.usage.source;

import com.ixsadex.apollojj.common.models.MetricValue;

import java.util.List;

public interface MetricsSource {
	public List<MetricValue> getMetrics();
}
