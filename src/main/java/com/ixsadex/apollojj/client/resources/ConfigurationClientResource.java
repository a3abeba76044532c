/*
 * Declares a JAX-RS contract for configuration properties: read one by key, search by pattern or
 * prefix, and set or create a value, all in JSON.
 */
package com.ixsadex.apollojj.client.resources;

import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.common.error.RESTError;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ServiceName("configurations")
@Path("/configurations")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface ConfigurationClientResource {

    @GET
    @Path("{key}")
    String getProperty(@PathParam("key") String key) throws RESTError;

    /**
     * verbose is a primitive boolean, so an omitted query parameter binds as false; pattern and
     * prefix bind as null when left out.
     */
    @GET
    Map<String, Object> find(@QueryParam("pattern") String pattern, @QueryParam("prefix") String prefix, @QueryParam("verbose") boolean verbose) throws RESTError;

    @PUT
    @Path("{key}")
    void setProperty(@PathParam("key") String key, String value) throws RESTError;

   /**
    * Same {key} path as setProperty; only the HTTP method differs, POST here against PUT there,
    * and the value is a raw string body.
    */
   @POST
    @Path("{key}")
    void createProperty(@PathParam("key") String key, String value) throws RESTError;

}
