/*
 * Owns one MetricRegistry created at construction, which counter-recording code and the metrics
 * source share as a Guice singleton.
 */
package com.ixsadex.apollojj.usage.source.codahale;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class UsageMetricRegistry {

    /**
     * Counters whose names end with this text are reported as rates rather than gauges.
     */
    public static final String METRIC_RATE_SUFFIX = "rate";
    private final MetricRegistry metricRegistry;

    @Inject
    public UsageMetricRegistry() {
        this.metricRegistry = new MetricRegistry();
    }

    public MetricRegistry getMetricRegistry() {
        return metricRegistry;
    }
}
