/*
 * Builds the stateful dispatch provider around the one Jersey passes to adapt, handing it the
 * collaborators Guice injected here, so the dispatchers it builds can find other instances,
 * forward requests, read their answers and time the broadcasts.
 */
package com.ixsadex.apollojj.rest;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollojj.component.ClientComponent;
import com.ixsadex.apollojj.component.ServiceProviderCacheComponent;
import com.ixsadex.apollojj.service.stateful.StatefulJobStoreFactory;
import com.ixsadex.apollojj.service.stateful.StatefulResourceMethodDispatchProvider;
import com.sun.jersey.spi.container.ResourceMethodDispatchAdapter;
import com.sun.jersey.spi.container.ResourceMethodDispatchProvider;

import javax.ws.rs.ext.Provider;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Wraps Jersey's resource method dispatching so that methods marked @Stateful go through the
 * stateful dispatchers. Jersey finds it by package scanning; Guice constructs it.
 */
@Provider
@Singleton
public class StatefulDispatchAdapter implements ResourceMethodDispatchAdapter {
  /**
   * Each provider this singleton adapts receives these same injected instances.
   */
  private final ServiceProviderCacheComponent serviceProviderCache;
  private final ClientComponent clientComponent;
  private final StatefulJobStoreFactory jobStoreFactory;
  private final ObjectMapper objectMapper;
  private final MetricRegistry metricRegistry;

  @Inject
  public StatefulDispatchAdapter( final ServiceProviderCacheComponent serviceProviderCache,
                                  final ClientComponent clientComponent,
                                  final StatefulJobStoreFactory jobStoreFactory,
                                  final ObjectMapper objectMapper,
                                  final MetricRegistry metricRegistry ) {
    this.serviceProviderCache = serviceProviderCache;
    this.clientComponent = clientComponent;
    this.jobStoreFactory = jobStoreFactory;
    this.objectMapper = objectMapper;
    this.metricRegistry = metricRegistry;
  }

  @Override
  public ResourceMethodDispatchProvider adapt( final ResourceMethodDispatchProvider provider ) {
    // The component's cache is read once, when Jersey calls adapt, and that instance, not the
    // component, is what the new provider receives; the original provider is passed in so that
    // dispatching can fall back to it.
    return new StatefulResourceMethodDispatchProvider( provider, serviceProviderCache.get(), clientComponent,
        jobStoreFactory, objectMapper, metricRegistry );
  }
}
