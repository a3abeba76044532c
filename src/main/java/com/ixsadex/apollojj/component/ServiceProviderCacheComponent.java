/*
 * Holds a ServiceCache built on the Curator client for the "/services" path. The cache is created
 * during injection, started by init() when startup signals readiness, and stopped by shutdown()
 * when the container destroys the singleton. get() exposes the same cache instance to other
 * components.
 */
package com.ixsadex.apollojj.component;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollojj.client.ServiceCache;
import com.ixsadex.apollojj.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import javax.annotation.PreDestroy;

@AutoBindSingleton
@Singleton
public class ServiceProviderCacheComponent {
    private final ServiceCache cache;

    @Inject
    public ServiceProviderCacheComponent(final CuratorComponent curator,
                                         final ConfigurationComponent config) {
        cache = new ServiceCache(curator.get(), "/services");
    }

    @WhenReady
    public void init(CuratorComponent curator) throws Exception {
        // Called only after the readiness signal, so the cache is not started at construction
        // time.
        cache.init();
    }

    @PreDestroy
    public void shutdown() throws Exception {
        cache.shutdown();
    }

    public ServiceCache get() {
        return cache;
    }
}
