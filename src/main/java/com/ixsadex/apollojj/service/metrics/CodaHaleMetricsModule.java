package com.ixsadex.apollojj.service.metrics;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;

/**
 * Binds the one MetricRegistry that the whole injector shares.
 */
public class CodaHaleMetricsModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(MetricRegistry.class).in(Scopes.SINGLETON);
    }
}
