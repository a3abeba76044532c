/*
 * Client contract for indexing through a named index profile scoped to one collection, under
 * /collections/{collection}/index-profiles/{alias}. index and debug follow the
 * IndexPipelineClientResource methods of the same names, but they address the target by collection
 * and alias rather than by pipeline id. Both also read an Accept-index-pipelines header into
 * AcceptResourceIdsHeader and are tagged @ExpectsResourceIds("index-pipelines"). debug reuses
 * IndexPipelineDebugResponse as its result type. Profile management methods are inherited from
 * AbstractProfileClientResource.
 */
package com.ixsadex.apollojj.client.resources;

import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.common.pipeline.PipelineDocument;
import com.ixsadex.apollojj.rest.AcceptResourceIdsHeader;
import com.ixsadex.apollojj.rest.ExpectsResourceIds;
import com.ixsadex.apollojj.rest.RequestParams;

import java.io.IOException;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

/**
 * The {collection} segment sits in the class-level path, so each method declared here receives it
 * as a path parameter.
 */
@ServiceName("index-profiles")
@Path("/collections/{collection}/index-profiles")
public interface IndexProfileClientResource extends AbstractProfileClientResource {

    /**
     * The defaults differ from IndexPipelineClientResource.index: here echo defaults to true
     * rather than false, while simulate and bufferDocsForSolr still default to false. When the
     * Accept-index-pipelines header is absent, it is parsed from "*".
     */
    @POST
    @Path("{alias}/index")
    @Consumes({"application/vnd.ixsadex-document;qs=0.9",MediaType.APPLICATION_JSON,"application/*","text/*"})
    @Produces({"application/vnd.ixsadex-document;qs=0.9",MediaType.APPLICATION_JSON})
    @ExpectsResourceIds("index-pipelines")
    public List<PipelineDocument> index(@PathParam("collection") String collection,
                                        @PathParam("alias") String alias,
                                        @HeaderParam("Accept-index-pipelines") @DefaultValue("*") AcceptResourceIdsHeader acceptIndexPipelines,
                                        @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
                                        @QueryParam("echo") @DefaultValue("true") Boolean echo,
                                        @QueryParam("bufferDocsForSolr") @DefaultValue("false") Boolean bufferDocsForSolr,
                                        List<PipelineDocument> docs,
                                        @Context RequestParams request
    ) throws RESTError, IOException;

    /**
     * Has no echo parameter, matching the pipeline-level debug endpoint. The
     * Accept-index-pipelines header again defaults to "*", and the Java parameter name
     * bufferDocsForSolr here matches the wire name.
     */
    @POST
    @Path("{alias}/debug")
    @Consumes({"application/vnd.ixsadex-document;qs=0.9",MediaType.APPLICATION_JSON,"application/*","text/*"})
    @Produces({"application/vnd.ixsadex-document;qs=0.9",MediaType.APPLICATION_JSON})
    @ExpectsResourceIds("index-pipelines")
    public IndexPipelineClientResource.IndexPipelineDebugResponse debug(@PathParam("collection") String collection,
                                                                        @PathParam("alias") String alias,
                                                                        @HeaderParam("Accept-index-pipelines") @DefaultValue("*") AcceptResourceIdsHeader acceptIndexPipelines,
                                                                        @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
                                                                        @QueryParam("bufferDocsForSolr") @DefaultValue("false") Boolean bufferDocsForSolr,
                                                                        List<PipelineDocument> docs,
                                                                        @Context RequestParams request
    ) throws RESTError, IOException;

}
