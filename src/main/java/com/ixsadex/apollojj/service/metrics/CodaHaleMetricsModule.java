package com.ixsadex.apollojj.service.metrics;

import com.palominolabs.metrics.guice.InstrumentationModule;

/**
 * Binds the one MetricRegistry that the whole injector shares, and times, meters and gauges the
 * methods of the objects Guice creates that carry the metrics annotations (e.g. @Timed) in it.
 */
public class CodaHaleMetricsModule extends InstrumentationModule {

    @Override
    protected void bindJmxReporter() {
        // the metrics go to /v1/system/metrics and into Solr, not to JMX
    }
}
