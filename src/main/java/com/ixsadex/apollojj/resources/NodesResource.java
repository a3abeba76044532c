/*
 * Reports as JSON what the curator service registry currently holds: service names mapped to their
 * URIs, host URIs mapped to service names, and the list of hosts. Each GET hands straight to one
 * registry call and turns any exception from it into a 500 RESTError tagged Errors.ZooKeeper. The
 * result is not processed in any other way.
 */
package com.ixsadex.apollojj.resources;

import com.google.inject.Inject;
import com.ixsadex.apollojj.client.resources.NodesClientResource;
import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.common.error.Errors;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.component.ConfigurationComponent;
import com.ixsadex.apollojj.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollojj.component.HistoryStore;
import com.ixsadex.apollojj.rest.CuratorRegisteredResource;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.spi.resource.Singleton;

import java.net.URI;
import java.util.Collection;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * A Jersey singleton, so one instance serves every request, and the class-level JSON media types
 * apply to all three endpoints.
 */
@Singleton
@ServiceName("nodes")
@Path("/nodes")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
public class NodesResource extends CuratorRegisteredResource implements NodesClientResource {

  @Inject
  public NodesResource(CuratorServiceRegistryComponent serviceRegistry, HistoryStore store, ConfigurationComponent config,
                       ServletContext context) throws Exception {
    super(serviceRegistry, store, config, context);
  }

  @Override
  @GET
  @Path("up")
  public Map<String, Collection<URI>> up() throws RESTError {
    try {
      // The registry's map is returned directly, keyed by service name.
      return serviceRegistry.getServiceURIs();
    } catch (Exception e) {
      throw new RESTError(ClientResponse.Status.INTERNAL_SERVER_ERROR, Errors.ZooKeeper, e);
    }
  }

  @Override
  @GET
  @Path("upByHost")
  public Map<URI, Collection<String>> upByHost() throws RESTError {
    try {
      // Keyed by host URI, with service names as values, as the return type states.
      return serviceRegistry.getServicesByHost();
    } catch (Exception e) {
      throw new RESTError(ClientResponse.Status.INTERNAL_SERVER_ERROR, Errors.ZooKeeper, e);
    }
  }

  @Override
  @GET
  @Path("hosts")
  public Collection<String> hosts() throws RESTError {
    try {
      // Like up and upByHost, a registry failure here is tagged Errors.ZooKeeper.
      return serviceRegistry.getHosts();
    } catch (Exception e) {
      throw new RESTError(ClientResponse.Status.INTERNAL_SERVER_ERROR, Errors.ZooKeeper, e);
    }
  }
}
