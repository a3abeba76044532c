/*
 * Wraps a Curator `ServiceDiscovery` stored under "/services" in the namespaced client from
 * `CuratorComponent`. The discovery is built in the constructor, started by the `@WhenReady`
 * method `init`, and closed by `shutdown`. Registration methods write service instances. Query
 * methods read service names and their instances and reshape them into host:port strings,
 * host-to-service maps, name-to-URI maps or unmodifiable instance views.
 */
package com.ixsadex.apollojj.component;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollojj.common.models.ResourceDescriptor;
import com.ixsadex.apollojj.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.PreDestroy;

import org.apache.curator.x.discovery.ServiceDiscovery;
import org.apache.curator.x.discovery.ServiceDiscoveryBuilder;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.ServiceInstanceBuilder;
import org.apache.curator.x.discovery.UriSpec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers and looks up services through the Curator service discovery recipe.
 */
@AutoBindSingleton
@Singleton
public class CuratorServiceRegistryComponent {
  private static final Logger LOG = LoggerFactory.getLogger(CuratorServiceRegistryComponent.class);

  private final ServiceDiscovery<ResourceDescriptor> discovery;

  @Inject
  public CuratorServiceRegistryComponent(CuratorComponent curatorComponent) {
    // The namespace is captured here, once; later changes to the namespace property do not move
    // this discovery.
    this.discovery = ServiceDiscoveryBuilder.builder(ResourceDescriptor.class)
                             .basePath("/services")
                             .client(curatorComponent.get())
                             .build();
  }

  @WhenReady
  public void init(CuratorComponent curatorComponent) throws Exception {
    LOG.info("Starting service discovery");
    // Starts the discovery built in the constructor.
    discovery.start();
  }

  @PreDestroy
  public void shutdown() throws Exception {
    LOG.info("Shutting down service discovery");
    discovery.close();
  }

  public ServiceInstance<ResourceDescriptor> register(String serviceName,
                                                      String serviceAddress, int servicePort, ResourceDescriptor payload,
                                                      String uriSpec) throws Exception {
    ServiceInstanceBuilder<ResourceDescriptor> builder;
    try {
      // `ServiceInstance.builder()` declares a checked exception; it is rethrown unchecked with
      // context.
      builder = ServiceInstance.builder();
    } catch (Exception e) {
      throw new RuntimeException("Could not initialize Curator ServiceInstance", e);
    }
    ServiceInstance<ResourceDescriptor> instance = builder
                                                       .name(serviceName).address(serviceAddress).port(servicePort)
                                                       .payload(payload)
                                                       .uriSpec(new UriSpec(uriSpec))
                                                       .build();
    discovery.registerService(instance);
    // Logs the raw template, not the expanded URI.
    LOG.info("Registered service {} at {}", serviceName, uriSpec);
    return instance;
  }

  public ServiceInstance<ResourceDescriptor> register(ServiceInstance<ResourceDescriptor> instance) throws Exception {
    // Logs before registering, so this line appears even when registration throws.
    LOG.info("Registered service {}", instance);
    discovery.registerService(instance);
    return instance;
  }

  public void unregister(ServiceInstance<ResourceDescriptor> instance) throws Exception {
    LOG.info("Unregistered service {}", instance.getName());
    discovery.unregisterService(instance);
  }

  /**
   * Query the Curator registry and return the set of host:port strings of all registered service instances
   */
  public Collection<String> getHosts() throws Exception {
    Collection<String> results = new HashSet<>();
    Map<String, Collection<URI>> serviceURIs = getServiceURIs();
    for (Collection<URI> uris : serviceURIs.values()) {
      for (URI uri : uris) {
        results.add(uri.getHost() + ":" + uri.getPort());
      }
    }
    return results;
  }

  /**
   *
   * @return a map for each host in the cluster to a collection of each service hosted at that host
   * @throws Exception
   */
  public Map<URI, Collection<String>> getServicesByHost() throws Exception {
    Map<URI, Collection<String>> result = new HashMap<>();
    Collection<String> names = discovery.queryForNames();
    for (String name : names) {
      Collection<ServiceInstance<ResourceDescriptor>> instances = discovery.queryForInstances(name);
      if (instances != null && !instances.isEmpty()) {

        for (ServiceInstance<ResourceDescriptor> instance : instances) {
          URI fullURI = new URI(instance.buildUriSpec());
          URI hostPort = new URI(fullURI.getScheme() + "://" + fullURI.getHost() + ":" + fullURI.getPort());
          Collection<String> services = result.get(hostPort);
          if (services == null) {
            services = new HashSet<>();
            result.put(hostPort, services);
          }
          services.add(name);
        }

      }
    }
    return result;
  }

  /**
   * Query the Curator registry and return the map of name: URIs.
   */
  public Map<String, Collection<URI>> getServiceURIs() throws Exception {
    Map<String, Collection<URI>> result = new HashMap<>();
    Collection<String> names = discovery.queryForNames();
    for (String name : names) {
      Collection<URI> coll = result.get(name);
      if (coll == null) {
        coll = new ArrayList<>();
        result.put(name, coll);
      }
      // The helper logs and swallows query errors, so a failing name leaves an empty or partial
      // list and the remaining names are still processed.
      getServiceURIs(name, coll);
    }
    return result;
  }

  public Collection<ServiceInstance<ResourceDescriptor>> getService(String serviceName) throws Exception {
    // Returns a read-only view of the discovery result.
    return Collections.unmodifiableCollection(discovery.queryForInstances(serviceName));
  }

  public Map<String, Collection<ServiceInstance<ResourceDescriptor>>> getServices() throws Exception {
    // `LinkedHashMap` keeps the order in which the names were returned; both the map and each
    // collection are read-only.
    Map<String, Collection<ServiceInstance<ResourceDescriptor>>> services = new LinkedHashMap<>();
    Collection<String> names = discovery.queryForNames();
    for (String name : names) {
      services.put(name, Collections.unmodifiableCollection(discovery.queryForInstances(name)));
    }
    return Collections.unmodifiableMap(services);
  }

  protected void getServiceURIs(String name, Collection<URI> colls) {
    // Appends to the caller's collection. Any exception is logged rather than thrown, so URIs
    // added before a failure remain.
    try {
      Collection<ServiceInstance<ResourceDescriptor>> instances = discovery.queryForInstances(name);
      if (instances != null && !instances.isEmpty()) {
        LOG.info("Found {} instances for {}", instances.size(), name);
        for (ServiceInstance<ResourceDescriptor> instance : instances) {
          ResourceDescriptor payload = instance.getPayload();
          LOG.info("Instance: " + instance + " Pay: " + payload);
          colls.add(new URI(instance.buildUriSpec()));
        }
      } else {
        LOG.info("No instances for " + name);
      }
    } catch (Exception e) {
      LOG.error("Exception", e);
    }
  }

}
