/*
 * Wraps another dispatch provider so that resource methods carrying the Stateful annotation get a
 * stateful dispatcher built around the default one, while methods without it keep the default
 * dispatcher as is. The annotation's collectAll flag picks between a broadcasting dispatcher,
 * which is given the object mapper, and a redirecting dispatcher, which is given the job store
 * factory.
 */
package com.ixsadex.apollojj.service.stateful;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollojj.client.ServiceCache;
import com.ixsadex.apollojj.component.ClientComponent;
import com.ixsadex.apollojj.rest.Stateful;
import com.sun.jersey.api.model.AbstractResourceMethod;
import com.sun.jersey.spi.container.ResourceMethodDispatchProvider;
import com.sun.jersey.spi.dispatch.RequestDispatcher;

import org.codehaus.jackson.map.ObjectMapper;

public class StatefulResourceMethodDispatchProvider implements ResourceMethodDispatchProvider {
    private final ResourceMethodDispatchProvider provider;
    private final ServiceCache serviceCache;
    private final ClientComponent clientComponent;
    private final StatefulJobStoreFactory jobStoreFactory;
    private final MetricRegistry metricRegistry;
    private final ObjectMapper objectMapper;

    public StatefulResourceMethodDispatchProvider(ResourceMethodDispatchProvider provider,
                                                  ServiceCache serviceCache,
                                                  ClientComponent clientComponent,
                                                  StatefulJobStoreFactory jobStoreFactory,
                                                  ObjectMapper objectMapper,
                                                  MetricRegistry metricRegistry) {
        this.provider = provider;
        this.serviceCache = serviceCache;
        this.clientComponent = clientComponent;
        this.jobStoreFactory = jobStoreFactory;
        this.metricRegistry = metricRegistry;
        this.objectMapper = objectMapper;
    }

    @Override
    public RequestDispatcher create(AbstractResourceMethod abstractResourceMethod) {
        // The wrapped provider always builds the default dispatcher first, because both stateful
        // dispatchers take it as their delegate and the unannotated path returns it unchanged.
        RequestDispatcher defaultDispatcher = provider.create(abstractResourceMethod);
        // Only the Java method's own annotations are read here, so an annotation placed on the
        // resource class alone does not select a stateful dispatcher.
        Stateful stateful = abstractResourceMethod.getMethod().getAnnotation(Stateful.class);
        if ( stateful != null ) {
            // With collectAll set the broadcasting dispatcher is chosen; otherwise the redirecting
            // one, which alone receives the job store factory.
            if ( stateful.collectAll() ) {
                return new BroadcastStatefulDispatcher(defaultDispatcher, abstractResourceMethod, serviceCache, clientComponent, metricRegistry, objectMapper);
            }

            return new RedirectingStatefulDispatcher(defaultDispatcher, abstractResourceMethod, serviceCache, clientComponent, metricRegistry, jobStoreFactory);
        } else {
            return defaultDispatcher;
        }
    }
}
