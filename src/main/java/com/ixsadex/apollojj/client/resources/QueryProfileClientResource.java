/*
 * Runs queries through a named query profile within a collection, at
 * /collections/{collection}/query-profiles/{alias}/{handler}. There is a GET form that reads
 * RequestParams and a POST form that reads a form-encoded body. Both parse an
 * Accept-query-pipelines header into AcceptResourceIdsHeader and are tagged with both
 * query-pipelines and collections ids. Neither declares @Produces, so JAX-RS places no limit on
 * the response media type.
 */
package com.ixsadex.apollojj.client.resources;

import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.rest.AcceptResourceIdsHeader;
import com.ixsadex.apollojj.rest.ExpectsResourceIds;
import com.ixsadex.apollojj.rest.RequestParams;
import com.ixsadex.apollojj.solr.response.WriteableResponse;
import com.sun.jersey.core.header.InBoundHeaders;

import java.io.IOException;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

@SuppressWarnings("ALL")
@ServiceName("query-profiles")
@Path("/collections/{collection}/query-profiles")
public interface QueryProfileClientResource extends AbstractProfileClientResource {

    /**
     * The Accept-query-pipelines header defaults to an empty string here, whereas the index
     * profile endpoints default theirs to "*".
     */
    @GET
    @Path("{alias}/{handler}")
    @ExpectsResourceIds({"query-pipelines","collections"})
    public WriteableResponse query(@PathParam("collection") String collection, @PathParam("alias") String alias, @PathParam("handler") String handler,
                                   @HeaderParam("Accept-query-pipelines") @DefaultValue("") AcceptResourceIdsHeader acceptQueryPipelines,
                                   @Context RequestParams requestParams,
                                   @Context InBoundHeaders headers)
                                   throws RESTError, IOException;

    /**
     * Takes the same path as the GET overload and is chosen by HTTP method; the unannotated
     * formParams map is bound from the URL-encoded body.
     */
    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Path("{alias}/{handler}")
    @ExpectsResourceIds({"query-pipelines","collections"})
    public WriteableResponse query(@PathParam("collection") String collection, @PathParam("alias") String alias, @PathParam("handler") String handler,
                                   @HeaderParam("Accept-query-pipelines") @DefaultValue("") AcceptResourceIdsHeader acceptQueryPipelines,
                                   @Context InBoundHeaders headers,
                                   MultivaluedMap<String,String> formParams
    ) throws RESTError, IOException;


}
