/*
 * Maps the /history REST paths onto HistoryStore, one method per path and verb, with no logic of
 * its own. History is kept per service and, within a service, per item. GET reads, PUT appends an
 * event and DELETE clears, at four levels: all services, one service, all items of a service, or
 * one item. The same store is also handed to the superclass as its history store.
 */
package com.ixsadex.apollojj.resources;

import com.google.inject.Inject;
import com.ixsadex.apollojj.client.resources.HistoryClientResource;
import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.common.models.History;
import com.ixsadex.apollojj.common.models.HistoryEvent;
import com.ixsadex.apollojj.component.ConfigurationComponent;
import com.ixsadex.apollojj.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollojj.component.HistoryStore;
import com.ixsadex.apollojj.rest.CuratorRegisteredResource;
import com.sun.jersey.spi.resource.Singleton;

import java.util.List;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Singleton
@ServiceName("history")
@Path("/history")
@Produces({MediaType.APPLICATION_JSON})
@Consumes(MediaType.APPLICATION_JSON)
public class HistoryResource extends CuratorRegisteredResource implements HistoryClientResource {

  private final HistoryStore store;

  @Inject
  public HistoryResource(CuratorServiceRegistryComponent serviceRegistry,
                         HistoryStore store,
                         ConfigurationComponent config,
                         ServletContext context
                         ) throws Exception {
    super(serviceRegistry, store, config, context);
    this.store = store;
  }

  @Override
  @GET
  @Produces({MediaType.APPLICATION_JSON})
  public List<String> listAllServiceHistory() throws RESTError {
    // Returns only the names of the services that have history, not their events.
    return this.store.listAllServiceHistory();
  }

  @Override
  @DELETE
  public void clearAllServiceHistory() throws RESTError {
    // Clears history for every service; no per-service check is made here.
    this.store.clearAllServiceHistory();
  }

  @Path("{service}")
  @GET
  @Produces({MediaType.APPLICATION_JSON})
  @Override
  public History getServiceHistory(@PathParam("service") String service) throws RESTError {
    // Returns the service-level events for the service named in the path.
    return this.store.getServiceHistory(service);
  }

  @Override
  @Path("{service}")
  @PUT
  @Consumes({MediaType.APPLICATION_JSON})
  public void addServiceHistory(@PathParam("service") String service, HistoryEvent event) throws RESTError {
    // Appends the request's event to the service's own history, separate from any item history.
    this.store.addServiceHistory(service, event);
  }

  @Override
  @Path("{service}")
  @DELETE
  public void clearServiceHistory(@PathParam("service") String service) throws RESTError {
    this.store.clearServiceHistory(service);
  }

  @Override
  @Path("{service}/items")
  @GET
  @Produces({MediaType.APPLICATION_JSON})
  public List<String> listAllItemsHistory(@PathParam("service") String service) throws RESTError {
    // Returns the names of the items in the service that have history, not their events.
    return this.store.listAllItemHistory(service);
  }

  @Override
  @Path("{service}/items")
  @DELETE
  public void clearAllItemsHistory(@PathParam("service") String service) throws RESTError {
    // Clears item history for every item of the service.
    this.store.clearAllItemHistory(service);
  }

  @Override
  @Path("{service}/items/{item}")
  @GET
  @Produces({MediaType.APPLICATION_JSON})
  public History getItemHistory(@PathParam("service") String service, @PathParam("item") String item) throws RESTError {
    // Returns the events recorded for one item of the service.
    return this.store.getItemHistory(service, item);
  }

  @Override
  @Path("{service}/items/{item}")
  @PUT
  @Consumes({MediaType.APPLICATION_JSON})
  public void addItemHistory(@PathParam("service") String service, @PathParam("item") String item, HistoryEvent event) throws RESTError {
    // Appends to the same item history that ConfigurationResource writes when a property is set.
    this.store.addItemHistory(service, item, event);
  }

  @Override
  @Path("{service}/items/{item}")
  @DELETE
  public void clearItemHistory(@PathParam("service") String service, @PathParam("item") String item) throws RESTError {
    // Clears the events of one item, leaving the other items of the service untouched.
    this.store.clearItemHistory(service, item);
  }
}
