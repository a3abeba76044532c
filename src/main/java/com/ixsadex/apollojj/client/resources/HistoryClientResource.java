/*
 * Declares the history service's JSON endpoints as a three-level tree: /history covers all
 * services, /history/{service} covers one service, and /history/{service}/items/{item} covers one
 * item within that service. At the leaf levels, GET reads a History, PUT sends a HistoryEvent and
 * DELETE clears. The two listing levels, /history and {service}/items, offer only GET, returning
 * plain strings, and DELETE.
 */
package com.ixsadex.apollojj.client.resources;

import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.common.models.History;
import com.ixsadex.apollojj.common.models.HistoryEvent;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * History client API.
 * <p>
 * Provides access to component History for operators
 */
@ServiceName("history")
@Path("/history")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface HistoryClientResource {

// --------------------------------------------------------- Public Methods

    @GET
    public List<String> listAllServiceHistory() throws RESTError;

    /**
     * A DELETE on the bare /history path, so it reaches every service at once rather than a single
     * named one.
     */
    @DELETE
    public void clearAllServiceHistory() throws RESTError;

    @Path("{service}")
    @GET
    public History getServiceHistory(@PathParam("service") String service) throws RESTError;

    /**
     * The HistoryEvent parameter carries no annotation, so JAX-RS binds it to the JSON request
     * body while service comes from the path.
     */
    @Path("{service}")
    @PUT
    public void addServiceHistory(@PathParam("service") String service, HistoryEvent historyEvent) throws RESTError;

    @Path("{service}")
    @DELETE
    public void clearServiceHistory(@PathParam("service") String service) throws RESTError;

    /**
     * Returns a List<String> rather than History objects, mirroring listAllServiceHistory one
     * level down.
     */
    @Path("{service}/items")
    @GET
    public List<String> listAllItemsHistory(@PathParam("service") String service) throws RESTError;

    @Path("{service}/items")
    @DELETE
    public void clearAllItemsHistory(@PathParam("service") String service) throws RESTError;

    /**
     * Both path segments are required; there is no item-level route that omits the service.
     */
    @Path("{service}/items/{item}")
    @GET
    public History getItemHistory(@PathParam("service") String service, @PathParam("item") String item) throws RESTError;

    @Path("{service}/items/{item}")
    @PUT
    public void addItemHistory(@PathParam("service") String service, @PathParam("item") String item, HistoryEvent historyEvent) throws RESTError;

    @Path("{service}/items/{item}")
    @DELETE
    public void clearItemHistory(@PathParam("service") String service, @PathParam("item") String item) throws RESTError;

}
