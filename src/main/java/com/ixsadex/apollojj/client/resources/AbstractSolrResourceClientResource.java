/*
 * Declares a JAX-RS import and export of a resource per collection: a multipart upload in, and a
 * raw octet stream out.
 */
package com.ixsadex.apollojj.client.resources;

import com.ixsadex.apollojj.common.error.RESTError;
import com.sun.jersey.multipart.FormDataMultiPart;

import java.io.InputStream;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

public interface AbstractSolrResourceClientResource {

    /**
     * The {collection} path segment is bound to the parameter named id.
     */
    @PUT
    @Path("{collection}")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    void importResource(@PathParam("collection") String id, FormDataMultiPart multiPart) throws RESTError;

    /**
     * Returns the response body as an unparsed octet stream.
     */
    @GET
    @Path("{collection}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    InputStream exportResource(@PathParam("collection") String id) throws RESTError;
}
