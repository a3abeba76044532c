package com.ixsadex.apollojj.client;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Throwables;
import com.ixsadex.apollojj.common.ApolloCuratorFrameworkFactory;
import com.ixsadex.apollojj.common.JerseyClientFactory;
import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollojj.common.models.ResourceDescriptor;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.core.header.OutBoundHeaders;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.curator.x.discovery.ProviderStrategy;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.ServiceProvider;
import org.apache.curator.x.discovery.strategies.RoundRobinStrategy;
import org.apache.curator.x.discovery.strategies.StickyStrategy;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("UnusedDeclaration")
public class ClientResourceFactory implements Closeable
{
    private static final Logger LOG = LoggerFactory.getLogger(ClientResourceFactory.class);

    private final ServiceCache                          cache;
    private final ProviderStrategy<ResourceDescriptor>  strategy;
    private final CuratorFramework                      curator;
    private final boolean                               managedCurator;
    private final Client                                client;
    private final boolean                               managedJersey;

    /**
     * The basic constructor, managed resources are not closed by this factory
     *
     * @param curator         Curator used by service discovery
     * @param curatorNamespace the Curator namespace in ZooKeeper of the host providing the service
     * @param servicePath      ZooKeeper path used by service discovery
     * @param strategy         the provider strategy
     * @param client           the Jersey Client to use
     */
    public ClientResourceFactory
        (
            CuratorFramework                    curator,
            String                              curatorNamespace,
            String                              servicePath,
            ProviderStrategy<ResourceDescriptor> strategy,
            Client client)
    {
        // Both flags are false, so the caller keeps ownership of the curator and client and must
        // close them itself.
        this(curator, curatorNamespace, servicePath, strategy, client, false, false);
    }

    /**
     * Constructor that can be sure managed resources are closed by this factory
     *
     * @param curator         Curator used by service discovery
     * @param curatorNamespace the Curator namespace in ZooKeeper of the host providing the service
     * @param servicePath      ZooKeeper path used by service discovery
     * @param strategy         the provider strategy
     * @param client           the Jersey Client to use
     * @param managedCurator   true if calling close() should close the curator
     * @param managedClient    true if calling close() should close the client
     */
    private ClientResourceFactory
        (
            CuratorFramework                    curator,
            String                              curatorNamespace,
            String                              servicePath,
            ProviderStrategy<ResourceDescriptor> strategy,
            Client                              client,
            boolean                             managedCurator,
            boolean                             managedClient
        )
    {
        // The cache gets a namespaced view of curator. The plain curator is kept so that close()
        // closes the same instance the caller passed in.
        this.cache = new ServiceCache(curator.usingNamespace(curatorNamespace), servicePath);
        this.strategy = strategy;
        this.curator = curator;
        this.client = client;

        this.managedCurator = managedCurator;
        this.managedJersey = managedClient;

        try
        {
            // The cache is started here, so a constructed factory always has a running cache. The
            // curator must already be started; newClientFactory starts it before calling this
            // constructor.
            cache.init();
        }
        catch ( Exception e )
        {
            LOG.error("Error starting ServiceCache: ", e);
            // No factory is returned to close them, so the managed curator and client are released here.
            if ( managedCurator ) curator.close();
            if ( managedClient ) client.destroy();
            // Throwables.propagate rethrows unchecked exceptions as they are and wraps checked
            // ones in RuntimeException. Construction then fails instead of returning a factory
            // with a dead cache.
            Throwables.propagate(e);
        }
    }

    /**
     * Get the internal client for further customization
     *
     * @return client
     */
    public Client getJerseyClient()
    {
        return client;
    }

    /**
     * Returns a list of instances of the specified class with each instance set to pick a different endpoint from the service
     *
     * @param resourceInterface the interface
     * @param headersIn         input headers
     * @param headersOut        output headers
     * @return list of instances
     */
    @SuppressWarnings("unchecked")
    public <C> List<C> newResources
        (
            final Class<C>                      resourceInterface,
            final MultivaluedMap<String, Object> headersIn,
            final MultivaluedMap<String, String> headersOut
        )
    {
        ServiceName serviceName = resourceInterface.getAnnotation(ServiceName.class);
        if ( serviceName == null )
        {
            throw new RuntimeException("Client resource is missing required @ServiceName annotation");
        }

        List<ServiceInstance<ResourceDescriptor>> instances;
        try
        {
            // Only version "v1" of a service is looked up, here and in every other lookup in this
            // class.
            instances = cache.getServiceInstances(serviceName.value(), "v1");
        }
        catch ( Exception e )
        {
            throw new ServiceNotAvailableException(serviceName.value(), e);
        }
        // An empty list is treated like a failed lookup, so callers never receive an empty result.
        if ( (instances == null) || instances.isEmpty() )
        {
            throw new ServiceNotAvailableException(serviceName.value());
        }
        LOG.debug(instances.size()+" ServiceInstance-s for "+serviceName.value());

        List<C> res = new ArrayList<C>();
        // Each proxy is bound to one fixed instance and bypasses the strategy. All of them share
        // the same headersIn and headersOut maps, so headers set for one call and the response
        // headers it leaves are visible to the others.
        for (ServiceInstance<ResourceDescriptor> instance : instances) {
            res.add((C) java.lang.reflect.Proxy
                            .newProxyInstance(
                                    AccessController.doPrivileged(new PrivilegedAction<ClassLoader>() {
                                        public ClassLoader run() {
                                            return resourceInterface.getClassLoader();
                                        }
                                    }),
                                    new Class[]{resourceInterface},
                                    new ClientResourceProxy(
                                            client,
                                            headersIn,
                                            headersOut,
                                            instance
                                    )));
        }
        return res;
    }

    /**
     * Returns a list of instances of the specified class with each instance set to pick a different endpoint from the service
     *
     * @param resourceInterface the interface
     * @param headersIn         input headers
     * @return list of instances
     */
    @SuppressWarnings("unchecked")
    public <C> List<C> newResources
        (
            final Class<C>                       resourceInterface,
            final MultivaluedMap<String, Object> headersIn
        )
    {
        // Response headers go to a private map that the caller never sees.
        return newResources(resourceInterface, headersIn, new MultivaluedMapImpl());
    }



    /**
     * Returns an instance of the specified class configured to pick an endpoint from the service
     *
     * @param resourceInterface the interface
     * @return instance
     */
    public <C> C newResource(final Class<C> resourceInterface)
    {
        // A fresh OutBoundHeaders per proxy keeps request headers from being shared with other
        // proxies.
        return newResource(resourceInterface, new OutBoundHeaders());
    }

    /**
     * Returns an instance of the specified class configured to pick an endpoint from the service
     *
     * @param resourceInterface the interface
     * @param headersIn         input headers
     * @param headersOut        output headers
     * @return instance
     */
    @SuppressWarnings("unchecked")
    public <C> C newResource
        (
            final Class<C>                      resourceInterface,
            final MultivaluedMap<String, Object> headersIn,
            final MultivaluedMap<String, String> headersOut
        )
    {
        ServiceName deploymentIdentifier = resourceInterface.getAnnotation(ServiceName.class);
        if ( deploymentIdentifier == null )
        {
            throw new IllegalArgumentException("Client resource is missing required @ServiceName annotation");
        }

        ServiceProvider<ResourceDescriptor> provider;
        try
        {
            // The provider applies the factory's strategy. The proxy asks it for an instance on
            // every call, so one proxy can reach different instances over time.
            provider = cache.getServiceProvider(deploymentIdentifier.value(), "v1", strategy);
        }
        catch ( Exception e )
        {
            throw new ServiceNotAvailableException(deploymentIdentifier.value(), e);
        }
        if ( provider == null )
        {
            throw new ServiceNotAvailableException(deploymentIdentifier.value());
        }
        return createProxy(resourceInterface, headersIn, headersOut, deploymentIdentifier, provider);
    }

    @SuppressWarnings("unchecked")
    private <C> C createProxy
        (
            final Class<C>                      resourceInterface,
            final MultivaluedMap<String, Object> headersIn,
            final MultivaluedMap<String, String> headersOut,
            final ServiceName deploymentIdentifier,
            final ServiceProvider<ResourceDescriptor> provider
        )
    {
        // The proxy implements only resourceInterface. ClientResourceProxy relies on this by
        // taking the first interface of the proxy class.
        return (C) Proxy
            .newProxyInstance
                (
                    AccessController.doPrivileged(
                        new PrivilegedAction<ClassLoader>() {
                            public ClassLoader run() {
                                return resourceInterface.getClassLoader();
                            }
                        }
                    ),
                    new Class[]{resourceInterface},
                    new ClientResourceProxy(
                        client,
                        headersIn,
                        headersOut,
                        provider,
                        deploymentIdentifier.value()
                    )
            );
    }

    /**
     * Returns an instance of the specified class configured to pick an endpoint from the service
     *
     * @param resourceInterface the interface
     * @param headersIn         input headers
     * @return instance
     */
    public <C> C newResource
        (
            final Class<C>                      resourceInterface,
            final MultivaluedMap<String, Object> headersIn
        )
    {
        // Response headers go to a private map that the caller never sees.
        return newResource(resourceInterface, headersIn, new MultivaluedMapImpl());
    }

    /**
     * Callback for when the specified resource is available
     */
    public interface ResourceAvailableCallback<T>
    {
        void available(T instance);
    }

    /**
     * Add a callback for when the specified resource is available
     *
     * @param resourceInterface the interface
     * @param callback          callback
     */
    public <C> void addListener(final Class<C> resourceInterface, final ResourceAvailableCallback<C> callback)
    {
        ServiceName deploymentIdentifier = resourceInterface.getAnnotation(ServiceName.class);
        cache.onAvailable(
            deploymentIdentifier.value(), "v1", new ServiceCache.ServiceAvailableCallback()
        {
            @Override
            public void available(ServiceInstance<ResourceDescriptor> resource)
            {
                // Each availability event builds a new strategy-backed proxy rather than one bound
                // to the announced instance.
                callback.available(newResource(resourceInterface));
            }
        }
        );
    }

    /**
     * Shutdown this factory and free any resources held
     *
     * @throws java.io.IOException if the service cache could not be shut down
     */
    @Override
    public void close() throws IOException
    {
        LOG.info("Shutting down service cache");
        try
        {
            // The cache is shut down before the curator it reads from is closed. If this step
            // fails, IOException is thrown and neither the curator nor the client is closed.
            cache.shutdown();
        }
        catch ( Exception e )
        {
            throw new IOException("Could not shutdown ServiceProviderCache", e);
        }
        if ( managedCurator )
        {
            LOG.info("Closing managed CuratorFramework");
            curator.close();
        }
        if ( managedJersey )
        {
            LOG.info("Closing managed Jersey client");
            client.destroy();
        }
    }

    /**
     * The service was not available
     */
    public static class ServiceNotAvailableException extends RuntimeException
    {
        private static final long serialVersionUID = -7678635038754743671L;

        final String serviceName;

        public ServiceNotAvailableException(String serviceName)
        {
            super("Service '" + serviceName + "' is not available");
            this.serviceName = serviceName;
        }

        public ServiceNotAvailableException(String serviceName, Exception e)
        {
            super("Service '" + serviceName + "' is not available", e);
            this.serviceName = serviceName;
        }

        public String getServiceName()
        {
            return serviceName;
        }
    }

    /**
     * Convenience for getting a new client factory with a sticky strategy
     *
     * @param zkConnect zookeeper connect string
     * @return factory
     */
    public static ClientResourceFactory newStickyClientFactory(String zkConnect, String curatorNamespace)
    {
        // StickyStrategy keeps returning the same instance while it stays registered. It falls
        // back to round robin to pick a new one.
        ProviderStrategy<ResourceDescriptor> strategy = new StickyStrategy<ResourceDescriptor>(new RoundRobinStrategy<ResourceDescriptor>());
        return newClientFactory(zkConnect, curatorNamespace, strategy);
    }

    /**
     * Convenience for getting a new client factory with round robin
     *
     * @param zkConnect zookeeper connect string
     * @return factory
     */
    public static ClientResourceFactory newRoundRobinClientFactory(String zkConnect, String curatorNamespace)
    {
        ProviderStrategy<ResourceDescriptor> strategy = new RoundRobinStrategy<ResourceDescriptor>();
        return newClientFactory(zkConnect, curatorNamespace, strategy);
    }

    /**
     * Convenience for getting a new client factory
     *
     * @param zkConnect zookeeper connect string
     * @param strategy  provider strategy
     * @return factory
     */
    public static ClientResourceFactory newClientFactory(String zkConnect, String curatorNamespace, ProviderStrategy<ResourceDescriptor> strategy)
    {
        // Exponential backoff retry with a 1000 ms base sleep and at most 3 retries. The curator
        // is started before the constructor initialises the cache against it.
        CuratorFramework curator = ApolloCuratorFrameworkFactory.newClient(zkConnect, new ExponentialBackoffRetry(1000, 3));
        curator.start();

        ObjectMapper mapper = ObjectMapperFactory.create();

        Client client = JerseyClientFactory.create(new MetricRegistry(), mapper);

        // Services are looked up under the "/services" path. The curator and client were both
        // created here, so the factory closes them.
        return new ClientResourceFactory(curator, curatorNamespace, "/services", strategy, client, true, true);
    }

    public ServiceInstance<ResourceDescriptor> getInstance(final Class<?> resourceInterface) throws Exception
    {
        ServiceName deploymentIdentifier = resourceInterface.getAnnotation(ServiceName.class);
        if ( deploymentIdentifier == null )
        {
            throw new IllegalArgumentException("Client resource is missing required @ServiceName annotation");
        }

        ServiceProvider<ResourceDescriptor> provider;
        try
        {
            provider = cache.getServiceProvider(deploymentIdentifier.value(), "v1", strategy);
        }
        catch ( Exception e )
        {
            throw new ServiceNotAvailableException(deploymentIdentifier.value(), e);
        }
        if ( provider == null )
        {
            throw new ServiceNotAvailableException(deploymentIdentifier.value());
        }
        // Each call goes through the strategy, so with round robin successive calls can return
        // different instances.
        return provider.getInstance();
    }
}
