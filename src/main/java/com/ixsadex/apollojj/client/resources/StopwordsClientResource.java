/*
 * Declares the endpoints for a collection's stopword list at /stopwords/{collection}. PUT sends
 * the list as JSON strings and GET returns it. The interface extends
 * AbstractSolrResourceClientResource.
 */
package com.ixsadex.apollojj.client.resources;

import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.common.error.RESTError;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

@ServiceName("stopwords")
@Path("/stopwords")
public interface StopwordsClientResource extends AbstractSolrResourceClientResource {

    @PUT
    @Path("{collection}")
    @Consumes("application/json")
    void put(@PathParam("collection") String collection, List<String> stopwords) throws RESTError;

    @GET
    @Path("{collection}")
    @Produces("application/json")
    List<String> get(@PathParam("collection") String collection) throws RESTError;
}
