/*
 * Declares the JAX-RS contract for the collections service. It covers collection create, read,
 * overwrite and delete, per-collection feature read, overwrite and reset, and reads of metrics and
 * status. JSON is set at interface level for every method.
 */
package com.ixsadex.apollojj.client.resources;

import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.common.models.Collection;
import com.ixsadex.apollojj.common.models.CollectionMetrics;
import com.ixsadex.apollojj.common.models.Feature;
import com.ixsadex.apollojj.rest.IfMatchHeader;
import com.ixsadex.apollojj.solr.client.ZookeeperAPI;

import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ServiceName("collections")
@Path("/collections")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
// TODO: need to convert collection controller includes param to query param so we can support both "default" GET
//       and get with parameter on the response verbosity (for collection and for stages objects)
public interface CollectionClientResource {

    @GET
    List<Collection> getCollections() throws RESTError;

    @POST
    Collection createCollection(Collection entity) throws RESTError;

    /**
     * Unlike the blob and stage contracts, If-Match has no DefaultValue here, so a missing header
     * binds as null.
     */
    @PUT
    @Path("{collection}")
    Collection overwriteCollection(@PathParam("collection") String collection,
                                   @HeaderParam("If-Match") IfMatchHeader ifMatch,
                                   Collection model) throws RESTError;

    @GET
    @Path("{collection}")
    Collection getCollection(@PathParam("collection") String collection) throws RESTError;

    /**
     * The {collection} segment binds to the parameter named id. solr and purge are boxed Booleans,
     * so an omitted query parameter binds as null rather than false.
     */
    @DELETE
    @Path("{collection}")
    void deleteCollection(@PathParam("collection") String id,
                          @QueryParam("solr") Boolean deleteSolr,
                          @QueryParam("purge") Boolean purge,
                          @HeaderParam("If-Match") IfMatchHeader ifMatch) throws RESTError;

    @GET
    @Path("{collection}/features")
    List<Feature> listFeatures(@PathParam("collection") String collection) throws RESTError;

    /**
     * The {feature} segment binds to shortIdOrFqn.
     */
    @GET
    @Path("{collection}/features/{feature}")
    Feature getFeature(@PathParam("collection") String collection,
                   @PathParam("feature") String shortIdOrFqn) throws RESTError;

    /**
     * The "callback" query parameter binds to synchronous, and the feature's properties arrive as
     * a JSON object body.
     */
    @PUT
    @Path("{collection}/features/{feature}")
    void overwriteFeature(@PathParam("collection") String collection,
                          @PathParam("feature") String shortIdOrFqn,
                          @QueryParam("callback") Boolean synchronous,
                          @HeaderParam("If-Match") IfMatchHeader ifMatch,
                          Map<String, Object> properties) throws RESTError;

    /**
     * A DELETE on the feature path is declared as resetFeature; here the "callback" query
     * parameter binds to removeFromCollection.
     */
    @DELETE
    @Path("{collection}/features/{feature}")
    void resetFeature(@PathParam("collection") String collection,
                      @PathParam("feature") String shortIdOrFqn,
                      @QueryParam("callback") Boolean removeFromCollection,
                      @HeaderParam("If-Match") IfMatchHeader ifMatch) throws RESTError;

    @GET
    @Path("{collection}/stats")
    /**
     * Get event metrics for a collection
     */
    CollectionMetrics getCollectionMetrics(@PathParam("collection") String collection) throws RESTError;

    /**
     * Returns the ZookeeperAPI.CollectionInfo type for the {collection}/status subpath.
     */
    @GET
    @Path("{collection}/status")
    ZookeeperAPI.CollectionInfo getCollectionStatus(@PathParam("collection") String collection) throws RESTError;
    
}
