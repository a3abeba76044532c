/*
 * Declares four methods, one per HTTP verb (GET, POST, PUT and DELETE), that forward requests for
 * a collection to Solr. All four share the template {collection}/{path:.*}, where the path
 * variable captures the rest of the URL, slashes included. Headers and RequestParams are injected
 * through @Context, and POST, PUT and DELETE also stream the request body as an InputStream. Each
 * returns a raw Response, and unlike the other resources here the interface has no class-level
 * @Path or @ServiceName.
 */
package com.ixsadex.apollojj.client.resources;

import com.ixsadex.apollojj.rest.RequestParams;

import java.io.InputStream;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

public interface SolrProxyClientResource {

    /**
     * For example, "mycoll/admin/ping" binds collection to "mycoll" and solrPath to "admin/ping".
     */
    @Path("{collection}/{path:.*}")
    @GET
    Response proxyRequestToSolr(@PathParam("collection") String collection,
                                @PathParam("path") String solrPath,
                                @Context HttpHeaders httpHeaders,
                                @Context RequestParams params) throws Exception;

    @Path("{collection}/{path:.*}")
    @POST
    Response proxyPostRequestToSolr(@PathParam("collection") String collection,
                                @PathParam("path") String solrPath,
                                @Context HttpHeaders httpHeaders,
                                @Context RequestParams params, InputStream body) throws Exception;

    @Path("{collection}/{path:.*}")
    @PUT
    Response proxyPutRequestToSolr(@PathParam("collection") String collection,
                                    @PathParam("path") String solrPath,
                                    @Context HttpHeaders httpHeaders,
                                    @Context RequestParams params, InputStream body) throws Exception;

    /**
     * DELETE also takes a body stream, matching the POST and PUT forms.
     */
    @Path("{collection}/{path:.*}")
    @DELETE
    Response proxyDeleteRequestToSolr(@PathParam("collection") String collection,
                                   @PathParam("path") String solrPath,
                                   @Context HttpHeaders httpHeaders,
                                   @Context RequestParams params, InputStream body) throws Exception;
}
