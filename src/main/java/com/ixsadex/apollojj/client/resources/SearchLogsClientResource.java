/*
 * Declares a single JSON endpoint, POST /searchLogs/_changed, which accepts a Feature and returns
 * nothing. The interface is marked with Jersey's Singleton scope annotation.
 */
package com.ixsadex.apollojj.client.resources;

import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.common.models.Feature;
import com.sun.jersey.spi.resource.Singleton;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

@Singleton
@ServiceName("searchLogs")
@Path("/searchLogs")
@Produces({"application/json"})
@Consumes({"application/json"})
public interface SearchLogsClientResource {

    @POST
    @Path("_changed")
    @Consumes({"application/json"})
    void changeCallback(Feature feature) throws RESTError;

}
