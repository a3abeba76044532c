/*
 * Declares the endpoints for a collection's config nodes under
 * /collections/{collection}/solr-config. A GET on the root lists nodes. Under {path:.*}, three GET
 * methods share one path and differ only in @Produces: a JSON node, plain text or raw bytes. The
 * request's Accept header picks which of them runs. POST uploads raw bytes to a path, with a
 * reload flag and an If-Match header.
 */
package com.ixsadex.apollojj.client.resources;

import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.common.models.SolrZkConfigNode;
import com.ixsadex.apollojj.rest.IfMatchHeader;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@ServiceName("solrconfig")
@Path("/collections/{collection}/solr-config")
public interface SolrConfigClientResource {

    /**
     * recursive and expand default to false when omitted, so they are never null.
     */
    @Path("")
    @GET
    @Produces("application/json")
    List<SolrZkConfigNode> listConfigNodes(@PathParam("collection") String collection,
                                           @QueryParam("recursive") @DefaultValue("false")Boolean recursive,
                                           @QueryParam("expand") @DefaultValue("false") Boolean expand
    ) throws RESTError;

    /**
     * The .* regex lets the path variable span slashes, so "a/b/c.xml" binds as one value.
     */
    @Path("{path:.*}")
    @GET
    @Produces("application/json")
    SolrZkConfigNode getConfigNode(@PathParam("collection") String collection,
                               @PathParam("path") String path,
                               @QueryParam("recursive") @DefaultValue("false")Boolean recursive,
                               @QueryParam("expand")  @DefaultValue("false") Boolean expand) throws RESTError;

    @Path("{path:.*}")
    @GET
    @Produces("text/plain")
    String getConfigNodeAsString(@PathParam("collection") String collection, @PathParam("path") String path) throws RESTError;

    @Path("{path:.*}")
    @GET
    @Produces("application/octet-stream")
    byte[] getConfigNodeAsBytes(@PathParam("collection") String collection, @PathParam("path") String path) throws RESTError;

    /**
     * Any content type is accepted, and the body is read whole into a byte array. reload defaults
     * to false, and ifMatch defaults to the quoted -1 literal when the header is absent.
     */
    @Path("{path:.*}")
    @POST
    @Consumes("*/*")
    void postFile(@PathParam("collection") String collection, @PathParam("path") String path, @QueryParam("reload") @DefaultValue("false") Boolean reload, @HeaderParam("If-Match") @DefaultValue("\"-1\"") IfMatchHeader ifMatch, byte[] content) throws RESTError;
}
