/*
 * Serves JSON descriptions of the services held in the curator registry, or of this application's
 * own resources. getServiceInstance reads a service's instances from the registry. It rebuilds
 * each payload with its URIs cut down to what follows the base API URI, and returns one distinct
 * descriptor. listServices either calls getServiceInstance for every name the registry reports,
 * skipping those it cannot find, or, with local set, hands off to listLocalServices. That method
 * models each @ServiceName class through Jersey's introspection. Only the local path reads the
 * JAX-RS-injected context and application fields.
 */
package com.ixsadex.apollojj.resources;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.ixsadex.apollojj.client.resources.IntrospectionClientResource;
import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.common.error.Errors;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.common.models.ResourceDescriptor;
import com.ixsadex.apollojj.common.models.ResourceMethodDescriptor;
import com.ixsadex.apollojj.component.ConfigurationComponent;
import com.ixsadex.apollojj.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollojj.component.HistoryStore;
import com.ixsadex.apollojj.rest.CuratorRegisteredResource;
import com.ixsadex.apollojj.service.ServiceInstanceFactory;
import com.sun.jersey.api.model.AbstractResource;
import com.sun.jersey.server.impl.modelapi.annotation.IntrospectionModeller;
import com.sun.jersey.spi.resource.Singleton;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.curator.x.discovery.ServiceInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Introspects the services registered with curator and gives access to them in a simple way.
 */
@Singleton
@ServiceName("introspect")
@Path("/introspect")
public class IntrospectionResource extends CuratorRegisteredResource implements IntrospectionClientResource {

  /**
   * Used only to warn when instances of one service disagree on their descriptor.
   */
  private static final Logger LOG = LoggerFactory.getLogger(IntrospectionResource.class);

  /**
   * Injected by JAX-RS, separately from the ServletContext given to the constructor;
   * listLocalServices reads its context path to prefix local base URIs.
   */
  @Context
  ServletContext context;

  @Context
  Application application;

  @Inject
  public IntrospectionResource(CuratorServiceRegistryComponent serviceRegistry,
                               HistoryStore historyStore, ConfigurationComponent config, ServletContext context) throws Exception {
    // All collaborators go to the superclass, which provides the serviceRegistry used by every
    // lookup below.
    super(serviceRegistry, historyStore, config, context);
  }

  /**
   * Gets a particular curator registered service
   *
   * @param service name of the service to retrieve
   * @return a description of the service
   * @throws RESTError if the registry lookup fails or the service is not found
   */
  @Override
  @GET
  @Path("{service}")
  @Produces({MediaType.APPLICATION_JSON})
  public ResourceDescriptor getServiceInstance(@PathParam("service") String service) throws RESTError {
    Collection<ServiceInstance<ResourceDescriptor>> instances;
    try {
      // Any failure of the registry read, checked or not, becomes a 500 tagged Errors.General.
      instances = serviceRegistry.getService(service);
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
    // An empty result is a 404, and listServices relies on exactly this status to skip such names.
    if (instances.isEmpty()) {
      throw new RESTError(Response.Status.NOT_FOUND, Errors.WebApplication, "Service '" + service + "' not found");
    }

    // Instances of the same service may carry different payloads; collect the distinct ones
    Set<ResourceDescriptor> resourceDescriptors = new HashSet<ResourceDescriptor>();
    for (ServiceInstance<ResourceDescriptor> instance : instances) {
      // Each payload is copied with stripped URIs rather than changed in place.
      resourceDescriptors.add(sanitizeUrl(instance.getPayload()));
    }

    // Both branches return the set's first element in iteration order; with more than one distinct
    // descriptor, the only difference is the two warnings, which list every option.
    if (resourceDescriptors.size() == 1) {
      return resourceDescriptors.iterator().next();
    } else {
      LOG.warn("Mismatch in ResourceDescriptor on ServiceInstance for service '" + service + "', returning the first one");
      LOG.warn(" - options are: " + resourceDescriptors);
      return resourceDescriptors.iterator().next();
    }
  }

  /**
   * Builds a new descriptor that keeps the name, cuts the base API URI out of the resource URI and
   * out of each method URI, and passes null as the third constructor argument.
   */
  private ResourceDescriptor sanitizeUrl(ResourceDescriptor descriptor) {
    return new ResourceDescriptor(
        descriptor.name, stripBaseUri(descriptor.uri, descriptor.baseApiUri), null,
        sanitizeUrls(descriptor.methods, descriptor.baseApiUri));
  }

  private String stripBaseUri(String uri, String baseUri) {
    int startIndex = uri.indexOf(baseUri);
    return uri.substring(startIndex + baseUri.length());
  }

  private List<ResourceMethodDescriptor> sanitizeUrls(List<ResourceMethodDescriptor> methods, final String baseUri) {
    // Lists.transform returns a lazy view, so the function below runs again on each element access
    // rather than once here.
    return Lists.transform(methods, new Function<ResourceMethodDescriptor, ResourceMethodDescriptor>() {
      @Override
      public ResourceMethodDescriptor apply(ResourceMethodDescriptor input) {
        // Only the uri changes; every other field is carried over as is.
        return new ResourceMethodDescriptor(
            stripBaseUri(input.uri, baseUri),
            input.name, input.verb, input.pathParams, input.queryParams,
            input.hasEntity, input.expectsIDsFor
        );
      }
    });
  }

  /**
   * Lists the curator registered services, or the services of this application when <pre>local</pre> is set.
   *
   * @param local whether to list only the services of this application
   * @return a map of service name to its description
   */
  @Override
  @GET
  @Produces({MediaType.APPLICATION_JSON})
  public Map<String, ResourceDescriptor> listServices(@QueryParam("local") @DefaultValue("false") Boolean local) throws RESTError {
    // local is unboxed here, and the default value makes it false when the query parameter is
    // absent.
    if (local) {
      return listLocalServices();
    } else {
      // A LinkedHashMap keeps names in the order that the registry's key set yields them.
      Map<String, ResourceDescriptor> services = new LinkedHashMap<String, ResourceDescriptor>();
      Map<String, Collection<ServiceInstance<ResourceDescriptor>>> serviceInstances;
      try {
        serviceInstances = serviceRegistry.getServices();
      } catch (Exception e) {
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
      }
      for (String serviceName : serviceInstances.keySet()) {
        try {
          // Each name triggers a second registry read through getServiceInstance, so a service
          // with no instances at that moment comes back as a 404.
          services.put(serviceName, getServiceInstance(serviceName));
        } catch (RESTError e) {
          // Only 404 is swallowed; any other error status aborts the whole listing.
          if (e.getHttpStatus() != Response.Status.NOT_FOUND.getStatusCode()) {
            throw e;
          } // services that are not found are skipped
        }
      }
      return services;
    }
  }

  private Map<String, ResourceDescriptor> listLocalServices() throws RESTError {
    final String contextPath = this.context.getContextPath();
    final Map<String, ResourceDescriptor> services = new LinkedHashMap<String, ResourceDescriptor>();
    Set<Class<?>> classes = application.getClasses();
    for (Class<?> aClass : classes) {
      ServiceName serviceName = aClass.getAnnotation(ServiceName.class);
      if (serviceName != null) {
        if (ServiceInstanceFactory.isAnnotatedResourceClass(aClass)) {
          AbstractResource resource = IntrospectionModeller.createResource(aClass);
          // A context path of "/api" and @Path("nodes") give a base of "/api/v1/nodes".
          URI baseUri = UriBuilder.fromPath(contextPath).path("/v1").path(aClass).build();
          try {
            // The ServiceName value is the map key, so two classes sharing a value leave only the
            // one met later in the set.
            services.put(serviceName.value(), ServiceInstanceFactory.createResourceWrapper(resource, baseUri, aClass.getName()));
          } catch (UnsupportedEncodingException e) {
            // The encoding failure declared by createResourceWrapper is reported as a 500.
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
          }
        } else {
          // Unlike the other failures here, this is not a RESTError and leaves the method as an
          // unchecked exception.
          throw new IllegalStateException("Any class marked with @ServiceName should also be a JAX-RS resource");
        }
      }
    }
    return services;
  }


}
