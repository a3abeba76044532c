/*
 * Single-endpoint client contract. GET /pipeline-templates/index/default returns a Pipeline
 * template as JSON, and the id query parameter is passed along, arriving as null when omitted.
 */
package com.ixsadex.apollojj.client.resources;

import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.pipeline.Pipeline;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ServiceName("index-pipeline-templates")
@Path("/pipeline-templates/index")
public interface IndexPipelineTemplateClientResource {

    @GET
    @Path("default")
    @Produces(MediaType.APPLICATION_JSON)
    public Pipeline getDefaultTemplate(@QueryParam("id") String id) throws RESTError;

}
