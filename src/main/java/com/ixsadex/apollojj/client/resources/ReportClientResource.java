/*
 * Report endpoints scoped by collection. list returns strings for a collection, run posts a JSON
 * query string to a named report and gets a list of Bucket back, and getDocuments pages through
 * documents for a report and token. Each method declares plain Exception as well as RESTError.
 */
package com.ixsadex.apollojj.client.resources;

import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.common.reports.Bucket;
import com.ixsadex.apollojj.solr.client.SearchAPI;
import com.sun.jersey.spi.resource.Singleton;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Singleton
@ServiceName("reports")
@Path("/reports")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
public interface ReportClientResource {
// --------------------------------------------------------- Public Methods

    @GET
    @Path("{collection}")
    List<String> list(@PathParam("collection") String collection)
    throws Exception, RESTError;

    // The unannotated String parameter receives the raw request body, so the JSON query reaches
    // the implementation as text.
    @POST
    @Path("{collection}/{report}")
    List<Bucket> run(@PathParam("collection") String collection, @PathParam("report") String report, String jsonQuery)
    throws Exception, RESTError;

    // rows defaults to 10 and start to 0, so omitting both asks for the first ten. Sending
    // start=20 with rows=10 asks for entries 20 to 29.
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("{collection}/{report}/{token}")
    SearchAPI.SearchResponse.Response getDocuments(@PathParam("collection") String collection, @PathParam("report") String report, @PathParam("token") String token,
                                         @QueryParam("rows") @DefaultValue("10") Integer rows,
                                         @QueryParam("start") @DefaultValue("0") Integer start)
            throws Exception, RESTError;
}
