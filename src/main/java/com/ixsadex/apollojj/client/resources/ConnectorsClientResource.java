/*
 * Declares a JAX-RS contract for connectors: build a security filter for a collection and user,
 * and read usage figures as string-to-Long JSON.
 */
package com.ixsadex.apollojj.client.resources;

import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.common.models.SecurityFilter;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ServiceName("connectors")
@Path("/connectors")
public interface ConnectorsClientResource {
    /**
     * username is a query parameter, so it binds as null when omitted, while collection comes from
     * the path.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("security_filter/{collection}")
    SecurityFilter buildSecurityFilter(@PathParam("collection") String collection,
                                       @QueryParam("username") String username) throws RESTError;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("usage")
    Map<String,Long> getUsageNumbers() throws RESTError;
}
