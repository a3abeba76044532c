/*
 * Declares the JAX-RS contract for pipelines: list, read, create, upsert, delete and refresh by
 * id. Pipeline objects travel as JSON and failures are signalled with RESTError.
 */
package com.ixsadex.apollojj.client.resources;

import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.pipeline.Pipeline;
import com.ixsadex.apollojj.rest.IfMatchHeader;

import java.util.Collection;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

public interface AbstractPipelineClientResource {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    Collection<Pipeline> listPipelines() throws RESTError;

    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    Pipeline getPipeline(@PathParam("id") String id) throws RESTError;

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Pipeline createPipeline(Pipeline pipeline) throws RESTError;


    /**
     * When no If-Match header is sent, JAX-RS converts the quoted string "-1" into the
     * IfMatchHeader instead.
     */
    @DELETE
    @Path("{id}")
    void deletePipeline(@PathParam("id") String id,
                        @HeaderParam("If-Match") @DefaultValue("\"-1\"") IfMatchHeader ifMatch)
            throws RESTError;

    /**
     * Takes the id from the path and the Pipeline from the JSON body; it uses the same If-Match
     * default as delete.
     */
    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    /**
     * Upsert
     */
    Pipeline createOrUpdatePipeline(@PathParam("id") String id,
                                    @HeaderParam("If-Match") @DefaultValue("\"-1\"") IfMatchHeader ifMatch,
                                    Pipeline pipeline) throws RESTError;

    /**
     * A PUT on the {id}/refresh subpath that carries no request body and returns no entity.
     */
    @PUT
    @Path("{id}/refresh")
    void refreshPipeline(@PathParam("id") String id) throws RESTError;

}
