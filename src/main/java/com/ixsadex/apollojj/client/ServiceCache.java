/*
 * Tracks service instances registered under one ZooKeeper base path through Curator service
 * discovery, keeping one started Curator ServiceCache for each joined service name and version.
 * The per-service caches live in a Guava LoadingCache: the first lookup of a key builds and starts
 * one, and the removal listener closes it when shutdown invalidates every entry. Callers construct
 * the object, call init to start the discovery, and then read instances in one of three ways:
 * directly, through a ServiceProvider view, or through a one-shot availability callback. They
 * finish by calling shutdown. Lookups that are given no strategy share one memoized round-robin
 * strategy.
 */
package com.ixsadex.apollojj.client;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.ixsadex.apollojj.common.Version;
import com.ixsadex.apollojj.common.models.ResourceDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.x.discovery.ProviderStrategy;
import org.apache.curator.x.discovery.ServiceDiscovery;
import org.apache.curator.x.discovery.ServiceDiscoveryBuilder;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.ServiceProvider;
import org.apache.curator.x.discovery.details.InstanceProvider;
import org.apache.curator.x.discovery.details.ServiceCacheListener;
import org.apache.curator.x.discovery.strategies.RoundRobinStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class that simplifies the usage of Curator Service Discovery Recipe.
 */
public class ServiceCache {

    private static final Logger LOG = LoggerFactory.getLogger(ServiceCache.class);

    /**
     * The single discovery instance rooted at servicePath; every per-service cache is built from
     * it, so all of them watch the same base path.
     */
    private final ServiceDiscovery<ResourceDescriptor> discovery;
    /**
     * Keyed by the string from Version.joinServiceNameAndVersion. No size or expiry limit is
     * configured, so an entry is removed only by explicit invalidation, which happens in shutdown.
     */
    private final LoadingCache<String, org.apache.curator.x.discovery.ServiceCache<ResourceDescriptor>> serviceCaches;

    /**
     * Executor on which the listeners registered by onAvailable receive cache-change
     * notifications.
     */
    ExecutorService callbackPool = new ForkJoinPool();

    /**
     * Memoized, so every call without an explicit strategy gets the same RoundRobinStrategy
     * instance. Its rotation position is therefore shared across all services and across both
     * getServiceProvider and getServiceInstance.
     */
    Supplier<RoundRobinStrategy<ResourceDescriptor>> roundRobinStrategy = Suppliers.memoize(new Supplier<RoundRobinStrategy<ResourceDescriptor>>() {
        @Override
        public RoundRobinStrategy<ResourceDescriptor> get() {
            return new RoundRobinStrategy<>();
        }
    });

    /**
     * Only builds the discovery; it is started by init. No per-service cache exists until a lookup
     * loads one.
     */
    public ServiceCache(CuratorFramework curator, String servicePath) {
        this.discovery = ServiceDiscoveryBuilder.builder(ResourceDescriptor.class)
                .client(curator)
                .basePath(servicePath)
                .build();

        // Runs when an entry is invalidated and closes the Curator cache so it stops watching. An
        // IOException is logged rather than rethrown, so invalidateAll still goes on to the
        // remaining entries.
        this.serviceCaches = CacheBuilder.newBuilder().removalListener(new RemovalListener<String, org.apache.curator.x.discovery.ServiceCache<ResourceDescriptor>>() {
            @Override
            public void onRemoval(RemovalNotification<String, org.apache.curator.x.discovery.ServiceCache<ResourceDescriptor>> notification) {
                try {
                    LOG.debug("Closing ServiceCache for service {}", notification.getKey());
                    notification.getValue().close();
                } catch (IOException e) {
                    LOG.warn("Could not close ServiceCache for service {}. Threads may leak!", notification.getKey());
                    LOG.debug("underlying exception was ", e);
                }
            }
        }).build(new CacheLoader<String, org.apache.curator.x.discovery.ServiceCache<ResourceDescriptor>>() {
            @Override
            public org.apache.curator.x.discovery.ServiceCache<ResourceDescriptor> load(String key) throws Exception {
                LOG.debug("Starting ServiceCache for service {}", key);
                // Builds a cache for exactly the joined name-and-version key and starts it before
                // returning it. If the build or start throws, Guava does not store the entry and
                // wraps the failure in the ExecutionException thrown from get.
                final org.apache.curator.x.discovery.ServiceCache<ResourceDescriptor> cache = discovery.serviceCacheBuilder()
                                                                                                       .name(key)
                                                                                                       .build();
                cache.start();
                return cache;
            }
        });

    }

    /**
     * Start tracking services.
     * @throws Exception
     */
    public void init() throws Exception {
        this.discovery.start();
    }

    /**
     * Invalidation comes first, so each per-service cache is closed through the removal listener
     * before the discovery it was built from is closed.
     */
    public void shutdown() throws Exception {
        this.serviceCaches.invalidateAll();
        this.discovery.close();
    }

    public ServiceProvider<ResourceDescriptor> getServiceProvider(final String name, final String version) {
        return getServiceProvider(name, version, this.roundRobinStrategy.get());
    }

    /**
     * The returned provider holds no instances of its own. Each call resolves serviceName through
     * serviceCaches, so the first getInstance or getAllInstances starts tracking the service.
     * start and close are empty because the tracked cache belongs to serviceCaches and is closed
     * by shutdown.
     */
    public ServiceProvider<ResourceDescriptor> getServiceProvider(final String name, final String version, final ProviderStrategy<ResourceDescriptor> strategy) {
        final String serviceName = Version.joinServiceNameAndVersion(name, version);

        return new ServiceProvider<ResourceDescriptor>() {
            @Override
            public void start() throws Exception {

            }

            @Override
            public ServiceInstance<ResourceDescriptor> getInstance() throws Exception {
                // A fresh InstanceProvider is built on each call; the strategy asks it for the
                // current instance list and picks one from it.
                InstanceProvider<ResourceDescriptor> provider = new InstanceProvider<ResourceDescriptor>() {
                    @Override
                    public List<ServiceInstance<ResourceDescriptor>> getInstances() throws Exception {
                        return serviceCaches.get(serviceName).getInstances();
                    }
                };

                return strategy.getInstance(provider);
            }

            @Override
            public Collection<ServiceInstance<ResourceDescriptor>> getAllInstances() throws Exception {
                InstanceProvider<ResourceDescriptor> provider = new InstanceProvider<ResourceDescriptor>() {
                    @Override
                    public List<ServiceInstance<ResourceDescriptor>> getInstances() throws Exception {
                        return serviceCaches.get(serviceName).getInstances();
                    }
                };
                // Returns the cached list as is, without the pruneDuplicates step that
                // getServiceInstances applies.
                return provider.getInstances();
            }

            @Override
            public void noteError(ServiceInstance<ResourceDescriptor> instance) {
                // Only logs; the failing instance stays in the list and the strategy can still
                // choose it.
                LOG.error("ServiceInstance {} had an error", instance);
            }

            @Override
            public void close() throws IOException {
                
            }
        };
    }

    /**
     * Return an instance of the requested service, chosen round robin. If the service isn't being tracked already
     * it will be started for tracking first.
     *
     * @param name service name
     * @return a service instance of the requested service name
     * @throws Exception thrown when the ServiceCache is unable to find an instance of the given name + version
     */
    public ServiceInstance<ResourceDescriptor> getServiceInstance(final String name, final String version) throws Exception {
        return getServiceInstance(name, version, roundRobinStrategy.get());
    }

    /**
     * Same lookup as the provider's getInstance, done once. A failed cache load surfaces as the
     * ExecutionException from serviceCaches.get.
     */
    public ServiceInstance<ResourceDescriptor> getServiceInstance(final String name, final String version, final ProviderStrategy<ResourceDescriptor> strategy) throws Exception {
        final String serviceName = Version.joinServiceNameAndVersion(name, version);

        InstanceProvider<ResourceDescriptor> provider = new InstanceProvider<ResourceDescriptor>() {
            @Override
            public List<ServiceInstance<ResourceDescriptor>> getInstances() throws Exception {
                return serviceCaches.get(serviceName).getInstances();
            }
        };

        return strategy.getInstance(provider);
    }

    public List<ServiceInstance<ResourceDescriptor>> getServiceInstances(String name, String version) throws Exception {

        final String serviceName = Version.joinServiceNameAndVersion(name, version);
        // Starts tracking the service if needed, then returns its instances with duplicates
        // pruned.
        final org.apache.curator.x.discovery.ServiceCache<ResourceDescriptor> item = serviceCaches.get(serviceName);

        if(item == null) {
            return new ArrayList<>();
        }
        return pruneDuplicates(item.getInstances());
    }

    /**
     * Remove duplicate service instances with the same address, port and SSL port,
     * keeping the most recently registered one.
     */
    protected List<ServiceInstance<ResourceDescriptor>> pruneDuplicates(List<ServiceInstance<ResourceDescriptor>> instances) {
        // LinkedHashMap keeps keys in first-seen order, and replacing a value keeps that key's
        // place. Example: A(h1:80|null, time 10), B(h1:80|null, time 20), C(h2:80|null, time 5)
        // yields [B, C], with B in A's slot. On equal times the earlier entry stays.
        Map<String, ServiceInstance<ResourceDescriptor>> map = new LinkedHashMap<>(instances.size());

        for(ServiceInstance<ResourceDescriptor> serviceInstance : instances) {
            if(map.containsKey(getKey(serviceInstance))) {
                if(serviceInstance.getRegistrationTimeUTC() > map.get(getKey(serviceInstance)).getRegistrationTimeUTC()) {
                    map.put(getKey(serviceInstance), serviceInstance);
                }
            } else {
                map.put(getKey(serviceInstance), serviceInstance);
            }
        }

        return new ArrayList<>(map.values());
    }

    private String getKey(ServiceInstance<ResourceDescriptor> serviceInstance) {
        return serviceInstance.getAddress() + ":" + serviceInstance.getPort() + "|" + serviceInstance.getSslPort();
    }

    /**
     * Return the names of the currently tracked services.
     *
     * @return the tracked services names
     * @throws Exception
     */
    public Collection<String> getServiceNames() throws Exception {
        // Queries the names registered under the base path straight from discovery, whether or not
        // serviceCaches has loaded them.
        return this.discovery.queryForNames();
    }

    public ServiceDiscovery<ResourceDescriptor> getServiceDiscovery() {
        return discovery;
    }

    /**
     * Executes {@code onAvailable.available()} once, as soon as the service has an instance available.
     *
     * @param name service name
     * @param onAvailable callback
     */
    public void onAvailable(final String name, String version, final ServiceAvailableCallback onAvailable) {
        // The callback fires at most once per call and receives the first instance in the cache's
        // list, not one chosen by a strategy.
        final String serviceName = Version.joinServiceNameAndVersion(name, version);

        try {
            // Loads and starts tracking if needed. If the load fails, the ExecutionException is
            // printed, no listener is registered, and the callback never fires.
            final org.apache.curator.x.discovery.ServiceCache<ResourceDescriptor> sc = serviceCaches.get(serviceName);
            ServiceCacheListener listener = new ServiceCacheListener() {
                // Guards against two notifications, the direct call below and one from
                // callbackPool, both firing the callback.
                AtomicBoolean called = new AtomicBoolean(false);

                @Override
                public void cacheChanged() {
                    final List<ServiceInstance<ResourceDescriptor>> instances = sc.getInstances();

                    // getAndSet runs only when instances is non-empty, so a notification with no
                    // instances leaves the flag unset.
                    if(instances != null && !instances.isEmpty() && !called.getAndSet(true)) {
                        onAvailable.available(instances.get(0));
                        // Deregisters after firing so later changes no longer reach this listener.
                        sc.removeListener(this);
                    } else {
                        if(instances == null)
                            LOG.debug("listener for " + name + " not called because instance is null");
                        else if(instances.isEmpty()) {
                            LOG.debug("listener for " + name +" not called because instance list is empty");
                        } else {
                            LOG.debug("listener for " + name +" not called because it has already been called");
                        }
                    }
                }

                @Override
                public void stateChanged(CuratorFramework client, ConnectionState newState) {
                }
            };

            // Registering before the direct check means an instance that appears between the two
            // steps is still seen by the listener.
            sc.addListener(listener, callbackPool);
            // Checks once immediately, so a service that already has instances fires the callback
            // without waiting for a change.
            listener.cacheChanged();

        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Implemented by callers of onAvailable; it receives the first instance found for the service.
     */
    public interface ServiceAvailableCallback {
        void available(ServiceInstance<ResourceDescriptor> instance);
    }

}
