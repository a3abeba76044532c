/*
 * Client contract for running a query through a query pipeline against a collection and request
 * handler, at /query-pipelines/{id}/collections/{collection}/{handler}. Two overloads of query
 * share that path. The GET version takes its parameters from RequestParams, while the POST version
 * takes a form-encoded body as a MultivaluedMap. Both receive the inbound headers and return a
 * WriteableResponse that may be any application or text type. Pipeline management is inherited
 * from AbstractPipelineClientResource.
 */
package com.ixsadex.apollojj.client.resources;

import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.rest.ExpectsResourceIds;
import com.ixsadex.apollojj.rest.RequestParams;
import com.ixsadex.apollojj.rest.ResourceIdOf;
import com.ixsadex.apollojj.solr.response.WriteableResponse;
import com.sun.jersey.core.header.InBoundHeaders;

import java.io.IOException;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

@SuppressWarnings("ALL")
@ServiceName("query-pipelines")
@Path("/query-pipelines")
public interface QueryPipelineClientResource extends AbstractPipelineClientResource {

    @GET
    @Path("{id}/collections/{collection}/{handler}")
    @Produces({"application/*","text/*"})
    @ExpectsResourceIds("collections")
    public WriteableResponse query(@PathParam("id") @ResourceIdOf("query-pipeline") String id,
                                   @PathParam("collection") @ResourceIdOf("collection") String collection,
                                   @PathParam("handler") String handler,
                                   @Context RequestParams requestParams,
                                   @Context InBoundHeaders headers) throws RESTError, IOException;

    /**
     * JAX-RS picks between the two overloads by HTTP method. The form map carries no annotation,
     * so it binds as the entity, and this variant has no RequestParams argument.
     */
    @POST
    @Path("{id}/collections/{collection}/{handler}")
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    @Produces({"application/*","text/*"})
    @ExpectsResourceIds("collections")
    public WriteableResponse query(@PathParam("id") @ResourceIdOf("query-pipeline") String id,
                                   @PathParam("collection") @ResourceIdOf("collection") String collection,
                                   @PathParam("handler") String handler,
                                   @Context InBoundHeaders headers,
                                   MultivaluedMap<String,String> data
    ) throws RESTError, IOException;

}
