package com.ixsadex.apollojj.service.stateful;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollojj.client.ServiceCache;
import com.ixsadex.apollojj.component.ClientComponent;
import com.sun.jersey.api.core.HttpContext;
import com.sun.jersey.api.model.AbstractResourceMethod;
import com.sun.jersey.spi.dispatch.RequestDispatcher;

/**
 * Dispatcher for @Stateful methods without collectAll. The request is answered by this instance,
 * through the default dispatcher; the other arguments are what the dispatch provider hands to
 * every stateful dispatcher.
 */
public class RedirectingStatefulDispatcher implements RequestDispatcher {
    private final RequestDispatcher dispatcher;

    public RedirectingStatefulDispatcher(RequestDispatcher dispatcher,
                                         AbstractResourceMethod method,
                                         ServiceCache serviceCache,
                                         ClientComponent clientComponent,
                                         MetricRegistry metricRegistry,
                                         StatefulJobStoreFactory jobStoreFactory) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void dispatch(Object resource, HttpContext context) {
        dispatcher.dispatch(resource, context);
    }
}
