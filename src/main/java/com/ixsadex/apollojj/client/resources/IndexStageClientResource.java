/*
 * Extends AbstractStageClientResource with one endpoint for trying a stage on sample input. A list
 * of PipelineDocument is posted to /index-stages/instances/{id}/{collection}/test, and the
 * resulting documents come back.
 */
package com.ixsadex.apollojj.client.resources;

import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.common.pipeline.PipelineDocument;

import java.io.IOException;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ServiceName("index-stages")
@Path("/index-stages")
public interface IndexStageClientResource extends AbstractStageClientResource {

    /**
     * Unlike the query-stage test, the collection is a path segment here, not a query parameter.
     * The body may be the vendor document type, JSON, or any application or text type.
     */
    @POST
    @Path("instances/{id}/{collection}/test")
    @Consumes({"application/vnd.ixsadex-document;qs=0.9",MediaType.APPLICATION_JSON,"application/*","text/*"})
    @Produces({"application/vnd.ixsadex-document;qs=0.9",MediaType.APPLICATION_JSON})
    public List<PipelineDocument> testStage (@PathParam("id") String id, @PathParam("collection") String collection, List<PipelineDocument> docs)
            throws RESTError, IOException;
}
