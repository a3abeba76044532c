/*
 * Reports node state through three JSON GETs. up maps String keys to collections of URIs, and
 * upByHost uses the reverse shape, with URI keys and String collections. hosts returns a bare
 * collection of strings.
 */
package com.ixsadex.apollojj.client.resources;

import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.common.error.RESTError;

import java.net.URI;
import java.util.Collection;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Each method is a GET on its own sub-path of /nodes.
 */
@ServiceName("nodes")
@Path("/nodes")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
public interface NodesClientResource {

// --------------------------------------------------------- Public Methods

    @GET
    @Path("up")
    public Map<String,Collection<URI>> up() throws RESTError;

    // The same data as up seen from the other side: the key here is a URI and the values are
    // strings.
    @GET
    @Path("upByHost")
    public Map<URI,Collection<String>> upByHost() throws RESTError;

    // Returns strings only, with no URIs attached.
    @GET
    @Path("hosts")
    public Collection<String> hosts() throws RESTError;


}
