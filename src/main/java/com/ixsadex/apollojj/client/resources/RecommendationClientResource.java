/*
 * Client contract for recommendations within a collection. itemsForQuery returns DocumentResult
 * entries for a query string, queriesForItem returns QueryResult entries for a document id, and
 * itemsForItem returns DocumentResult entries for a document id. Each result is wrapped in
 * RecommendationResponse. A bodiless POST on /recommend is also declared.
 */
package com.ixsadex.apollojj.client.resources;

import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.common.recommendation.DocumentResult;
import com.ixsadex.apollojj.common.recommendation.QueryResult;
import com.ixsadex.apollojj.common.recommendation.RecommendationResponse;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@SuppressWarnings("ALL")
@ServiceName("recommend")
@Path("/recommend")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface RecommendationClientResource {

    /**
     * Uses boxed Integer and Boolean, so absent query parameters arrive as null. fq may be
     * repeated and collects into a list, which is empty when the parameter is absent.
     */
    @GET
    @Path("{collection}/itemsForQuery")
    RecommendationResponse<DocumentResult> getItemsForQuery(@PathParam("collection") String collection,
                                                            @QueryParam("q") String query,
                                                            @QueryParam("rows") Integer rows,
                                                            @QueryParam("fq") List<String> filterQueries,
                                                            @QueryParam("aggrRows") Integer aggrRows,
                                                            @QueryParam("aggrType") String aggregationType,
                                                            @QueryParam("debug") Boolean debug) throws RESTError;

    /**
     * rows is a primitive int, so an omitted rows binds to 0 instead of null, and a non-numeric
     * value fails the request.
     */
    @GET
    @Path("{collection}/queriesForItem")
    RecommendationResponse<QueryResult> getQueriesForItem(@PathParam("collection") String collection,
                                                          @QueryParam("docId") String docId,
                                                          @QueryParam("rows") int rows,
                                                          @QueryParam("aggrType") String aggregationType) throws RESTError;

    /**
     * All four limits are primitive ints. A request carrying only docId therefore binds
     * shinglesLimit, termsLimit, aggrRows and rows to 0.
     */
    @GET
    @Path("{collection}/itemsForItem")
    RecommendationResponse<DocumentResult> getItemsForItem(@PathParam("collection") String collection,
                                                           @QueryParam("docId") String docId,
                                                           @QueryParam("shinglesLimit") int shinglesLimit,
                                                           @QueryParam("termsLimit") int termsLimit,
                                                           @QueryParam("aggrRows") int aggrRows,
                                                           @QueryParam("rows") int rows,
                                                           @QueryParam("aggrType") String aggregationType) throws RESTError;

    /**
     * Has no sub-path, parameters or body, so it posts to /recommend itself.
     */
    @POST
    void postRecommendation() throws RESTError;
}
