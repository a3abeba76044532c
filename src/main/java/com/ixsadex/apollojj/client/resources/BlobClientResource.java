/*
 * Declares the JAX-RS contract for the blobs service. Blobs can be uploaded raw by POST or PUT, or
 * as a multipart form. They are fetched either as their JSON manifest or as a raw content stream,
 * and deleted by id. The upload and delete methods carry an If-Match header.
 */
package com.ixsadex.apollojj.client.resources;

import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.common.models.Blob;
import com.ixsadex.apollojj.rest.IfMatchHeader;
import com.sun.jersey.core.header.FormDataContentDisposition;
import com.sun.jersey.multipart.FormDataBodyPart;
import com.sun.jersey.multipart.FormDataParam;
import com.sun.jersey.spi.resource.Singleton;

import java.io.InputStream;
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
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

/**
 * ServiceName and Path both use "blobs"; the Path annotation sets the base that every method path
 * below is relative to.
 */
@ServiceName("blobs")
@Path("/blobs")
@Singleton
public interface BlobClientResource {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    Collection<Blob> listBlobManifests() throws RESTError;

    /**
     * The {id}/manifest subpath returns the JSON Blob description, while {id} alone returns the
     * content itself.
     */
    @GET
    @Path("{id}/manifest")
    @Produces(MediaType.APPLICATION_JSON)
    // TODO when we support differing alauses on path, support a get by
    // name param - Blob getBlobManifestByName(@QueryParam("name") String name)
    Blob getBlobManifest(@PathParam("id") String id) throws RESTError;

    @GET
    @Path("{id}")
    InputStream getBlob(@PathParam("id") String id) throws RESTError;

    /**
     * When headers are absent, If-Match falls back to the quoted string "0" and Content-Type to
     * application/octet-stream. Content-Length is a boxed Long, so a missing header binds as null.
     */
    @POST
    @Consumes(MediaType.WILDCARD)
    @Produces(MediaType.APPLICATION_JSON) // returns Blob manifest object
    /**
     * RAW binary upload
     */
    Blob postBlob(@HeaderParam("If-Match") @DefaultValue("\"0\"") IfMatchHeader ifMatch,
                  @HeaderParam(HttpHeaders.CONTENT_TYPE) @DefaultValue(MediaType.APPLICATION_OCTET_STREAM) String contentType,
                  @HeaderParam(HttpHeaders.CONTENT_LENGTH) Long contentLength, InputStream content)
        throws RESTError;

    /**
     * Same upload as postBlob, but targeted at a given id.
     */
    @PUT
    @Path("{id}")
    @Consumes(MediaType.WILDCARD)
    @Produces(MediaType.APPLICATION_JSON) // returns Blob manifest object
    /**
     * RAW binary upload
     */
    Blob putBlob(@PathParam("id") String id,
                 @HeaderParam("If-Match") @DefaultValue("\"0\"") IfMatchHeader ifMatch,
                 @HeaderParam(HttpHeaders.CONTENT_TYPE) @DefaultValue(MediaType.APPLICATION_OCTET_STREAM) String contentType,
                 @HeaderParam(HttpHeaders.CONTENT_LENGTH) Long contentLength, InputStream content)
            throws RESTError;

    /**
     * The same "file" form part is bound three ways: as a content stream, as its
     * Content-Disposition, and as the whole body part.
     */
    @POST
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON) // returns Blob manifest object
    /**
     * multi-part form upload
     */
    Blob formUploadBlob(@HeaderParam("If-Match") @DefaultValue("\"0\"") IfMatchHeader ifMatch,
                  @HeaderParam(HttpHeaders.CONTENT_LENGTH) Long contentLength,
                  @FormDataParam("file") InputStream file,
                  @FormDataParam("file") FormDataContentDisposition fileDisposition,
                  @FormDataParam("file") FormDataBodyPart filePart)
            throws RESTError;

    /**
     * Uses the same "0" If-Match default as the upload methods.
     */
    @DELETE
    @Path("{id}")
    void deleteFile(@PathParam("id") String id,
                    @HeaderParam("If-Match") @DefaultValue("\"0\"") IfMatchHeader ifMatch)
            throws RESTError;

}
