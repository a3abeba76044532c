/*
 * Declares the JAX-RS contract for profiles: list, read, add and remove them by alias within a
 * collection. Profile contents are sent and returned as plain strings.
 */
package com.ixsadex.apollojj.client.resources;

import com.ixsadex.apollojj.common.error.RESTError;

import java.io.IOException;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

public interface AbstractProfileClientResource {
    
    /**
     * collection is bound from a {collection} path template, while the method paths here declare
     * only {alias}. The result maps string keys to string values as JSON.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    Map<String,String> listProfiles(
                            @PathParam("collection") String collection)
                throws RESTError, IOException;

    @GET
    @Path("{alias}")
    @Produces(MediaType.APPLICATION_JSON)
    String getProfile(@PathParam("collection") String collection,
                    @PathParam("alias") String alias)
                throws RESTError, IOException;

    /**
     * The profile is taken from the request body as a raw JSON string, not as a parsed object.
     */
    @PUT
    @Path("{alias}")
    @Consumes(MediaType.APPLICATION_JSON)
    void addProfile(@PathParam("collection") String collection,
                    @PathParam("alias") String alias,
                    String profile)
            throws RESTError, IOException;

    @DELETE
    @Path("{alias}")
    void removeProfile(@PathParam("collection") String collection,
                    @PathParam("alias") String alias)
                throws RESTError, IOException;

}
