/*
 * Adds two ways to test a query stage. POST /query-stages/test runs a StageConfig sent as JSON,
 * while GET /query-stages/instances/{id}/test addresses a stage instance by id instead of sending
 * its configuration. Both take the collection as a query parameter, receive RequestParams and
 * HttpHeaders through @Context, and return a QueryRequestAndResponse.
 */
package com.ixsadex.apollojj.client.resources;

import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.pipeline.StageConfig;
import com.ixsadex.apollojj.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollojj.rest.RequestParams;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

@ServiceName("query-stages")
@Path("/query-stages")
public interface QueryStageClientResource extends AbstractStageClientResource {

    /**
     * JAX-RS ignores the leading slash in "/test", so this resolves to /query-stages/test. The
     * collection query parameter is null when omitted, and the StageConfig is the JSON body.
     */
    @POST
    @Path("/test")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public QueryRequestAndResponse testStage(@QueryParam("collection") String collection,
                                             StageConfig stage,
                                             @Context RequestParams requestParams,
                                             @Context HttpHeaders headers)
            throws RESTError;

    /**
     * A GET with no body, so all input comes from the path id, the collection query parameter and
     * the request context.
     */
    @GET
    @Path("instances/{id}/test")
    @Produces({MediaType.APPLICATION_JSON})
    public QueryRequestAndResponse testStageInstance(@PathParam("id") String id,
                                                     @QueryParam("collection") String collection,
                                                     @Context RequestParams requestParams,
                                                     @Context HttpHeaders headers)
            throws RESTError;

    
}
