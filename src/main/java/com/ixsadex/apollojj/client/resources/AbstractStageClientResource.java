/*
 * Declares the JAX-RS contract for stages: reading stage schemas by type, and listing, reading,
 * creating, upserting and deleting stage instances. StageConfig and ObjectType travel as JSON and
 * failures are signalled with RESTError.
 */
package com.ixsadex.apollojj.client.resources;

import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.pipeline.StageConfig;
import com.ixsadex.apollojj.pipeline.schema.ObjectType;
import com.ixsadex.apollojj.rest.IfMatchHeader;

import java.util.Collection;
import java.util.Map;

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
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

public interface AbstractStageClientResource {

    /**
     * The schema subpaths return ObjectType descriptions, either all of them in one string-keyed
     * map or the one named by {type}.
     */
    @GET
    @Path("schema")
    @Produces(MediaType.APPLICATION_JSON)
    Map<String, ObjectType> listStageSchemas() throws RESTError;

    @GET
    @Path("schema/{type}")
    @Produces(MediaType.APPLICATION_JSON)
    ObjectType getStageSchema(@PathParam("type") String type) throws RESTError;

    /**
     * type is an optional query parameter; when it is left out it binds as null.
     */
    @GET
    @Path("instances")
    @Produces(MediaType.APPLICATION_JSON)
    Collection<StageConfig> listStageInstances(@QueryParam("type") String type) throws RESTError;

    @GET
    @Path("instances/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    StageConfig getStageInstance(@PathParam("id") String id) throws RESTError;

    /**
     * When no If-Match header is sent, the quoted string "-1" is converted into the IfMatchHeader.
     */
    @DELETE
    @Path("instances/{id}")
    void deleteStageInstance(@PathParam("id") String id,
                             @HeaderParam("If-Match") @DefaultValue("\"-1\"") IfMatchHeader ifMatch)
            throws RESTError;


    /**
     * PUT addresses a given id and uses the same If-Match default; POST below sends the
     * StageConfig to the instances path without an id.
     */
    @PUT
    @Path("instances/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    /**
     * Upsert
     */
    StageConfig createOrUpdateStageInstance(@PathParam("id") String id,
                                            @HeaderParam("If-Match") @DefaultValue("\"-1\"") IfMatchHeader ifMatch,
                                            StageConfig stage) throws RESTError;

    @POST
    @Path("instances")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    StageConfig createStage(StageConfig entity) throws RESTError;

}
