/*
 * Declares the JSON endpoints for search clusters under /searchCluster. Clusters can be listed,
 * fetched by id, created by POST, created or updated by PUT to an id, and deleted. System
 * information can also be read for each cluster. The delete and PUT calls carry an If-Match
 * header, which is parsed into an IfMatchHeader. The two constants repeat the annotation values so
 * that other code can refer to the service by name and path.
 */
package com.ixsadex.apollojj.client.resources;

import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.common.models.SearchCluster;
import com.ixsadex.apollojj.rest.IfMatchHeader;
import com.ixsadex.apollojj.solr.client.InfoAPI;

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

@ServiceName("searchCluster")
@Path("/searchCluster")
@Produces({"application/json"})
@Consumes({"application/json"})
public interface SearchClusterClientResource {

    // SERVICE_NAME must equal the @ServiceName value, and PATH the class @Path. Annotation values
    // cannot use them here, so the two copies must be changed together.
    public static final String SERVICE_NAME = "searchCluster";
    public static final String PATH = "/" + SERVICE_NAME;

    @GET
    @Produces({"application/json"})
    public Collection<SearchCluster> listSearchClusters() throws RESTError;

    @GET
    @Path("{id}")
    @Produces({"application/json"})
    public SearchCluster getSearchCluster(@PathParam("id") String cluster) throws RESTError;

    @POST
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public SearchCluster createSearchCluster(SearchCluster searchCluster) throws RESTError;

    // When the request has no If-Match header, JAX-RS builds the IfMatchHeader from the default
    // literal, a quoted -1 string, so ifMatch is never null.
    @DELETE
    @Path("{id}")
    public void deleteSearchCluster(@PathParam("id") String cluster, @HeaderParam("If-Match") @DefaultValue("\"-1\"") IfMatchHeader ifMatch) throws RESTError;

    @PUT
    @Path("{id}")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public SearchCluster createOrUpdateSearchCluster(@PathParam("id") String cluster, @HeaderParam("If-Match") @DefaultValue("\"-1\"") IfMatchHeader ifMatch, SearchCluster searchCluster) throws RESTError;

    // Both query parameters are optional. Because all is a boxed Boolean, omitting it yields null
    // rather than false.
    @GET
    @Path("{id}/systemInfo")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Map<String, InfoAPI.SystemInfo> getSystemInfo(@PathParam("id") String cluster, @QueryParam("nodeName")String nodeName, @QueryParam("all") Boolean clusterWide) throws RESTError;
}
