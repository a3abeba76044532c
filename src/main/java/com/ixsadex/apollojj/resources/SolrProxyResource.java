/*
 * Exposes the /solr endpoints, which forward GET, POST, PUT and DELETE requests for a named
 * collection to the Solr node that serves it. Each handler follows the same steps. It looks up the
 * collection through CollectionComponent and answers 404 if it is absent. It asks
 * SearchClusterComponent for that collection's SolrClient and takes its base URI. It rejects a
 * sub-path that contains a ".." segment with 400. It then prefixes the sub-path with the
 * collection's solrParams.name and hands the result to the matching proxy method inherited from
 * AbstractProxyResource.
 */
package com.ixsadex.apollojj.resources;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.common.models.Collection;
import com.ixsadex.apollojj.component.ClientComponent;
import com.ixsadex.apollojj.component.CollectionComponent;
import com.ixsadex.apollojj.component.ConfigurationComponent;
import com.ixsadex.apollojj.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollojj.component.HistoryStore;
import com.ixsadex.apollojj.component.SearchClusterComponent;
import com.ixsadex.apollojj.rest.RequestParams;
import com.ixsadex.apollojj.solr.client.SolrClient;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.spi.resource.Singleton;

import java.io.InputStream;

import javax.servlet.ServletContext;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A single instance serves every request, so the class keeps no per-request state and its two
 * component fields are set once in the constructor.
 */
@Singleton
@ServiceName(value = SolrProxyResource.SERVICE_NAME)
@Path(SolrProxyResource.PATH)
public class SolrProxyResource extends AbstractProxyResource {
    public static final String SERVICE_NAME = "solr";
    /**
     * A char plus a String concatenates, so this is "/solr", the root of every route below.
     */
    public static final String PATH = '/' + SERVICE_NAME;
    protected final Logger LOG = LoggerFactory.getLogger(getClass());

    private final SearchClusterComponent searchClusterComponent;
    private final CollectionComponent collectionComponent;

    @Inject
    public SolrProxyResource(CuratorServiceRegistryComponent serviceRegistry,
                             HistoryStore historyStore,
                             ConfigurationComponent config,
                             ClientComponent client,
                             ServletContext context,
                             SearchClusterComponent searchClusterComponent,
                             CollectionComponent collectionComponent) throws Exception {
        super(serviceRegistry, historyStore, config, client, context);
        this.searchClusterComponent = searchClusterComponent;
        this.collectionComponent = collectionComponent;
    }

    /**
     * Answers a bare GET on /solr with an empty 200, so callers can check that the proxy is
     * reachable without contacting Solr.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response ok() {
        return Response.status(ClientResponse.Status.OK).build();
    }

    /**
     * Splits on both forward and back slashes and fails only when a segment is exactly "..":
     * "a/../b" and "a\..\b" give false, while "a..b" and "./x" give true. A null path counts as
     * inside.
     */
    private static boolean isWithinCollection(String path) {
        if (path == null) {
            return true;
        }
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The {path:.*} template lets the sub-path contain slashes or be empty, so GET
     * /solr/books/select/extra gives collectionId "books" and path "select/extra".
     */
    @Path("{collection}/{path:.*}")
    @GET
    public Response proxyRequestToSolr( @PathParam("collection") String collectionId,
                                        @PathParam("path") String path,
                                        @Context HttpHeaders headers,
                                        @Context RequestParams params) throws Exception {

        Optional<Collection> collection = collectionComponent.getCollection(collectionId);

        // The collection is checked before the path, so an unknown collection answers 404 even
        // when its path would also be rejected with 400.
        if (!collection.isPresent()) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        SolrClient solrClient = searchClusterComponent.getSolrClientForCollection(collectionId);
        String solrUrl = solrClient.getBaseUri();

        if (!isWithinCollection(path)) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        // For path "select" this becomes the collection's solrParams.name, a slash, then "select",
        // which the proxy call resolves against the base URI taken above.
        path = collection.get().solrParams.name+"/"+path;

        return proxyGetRequest(solrUrl, path, headers, params);

    }

    /**
     * Same steps as the GET handler; the raw body stream is passed on to proxyPostRequest.
     */
    @Path("{collection}/{path:.*}")
    @POST
    public Response proxyPostRequestToSolr( @PathParam("collection") String collectionId,
                                            @PathParam("path") String path,
                                            @Context HttpHeaders headers,
                                            @Context RequestParams params,
                                            InputStream entity) throws Exception {
        Optional<Collection> collection = collectionComponent.getCollection(collectionId);

        if (!collection.isPresent()) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        SolrClient solrClient = searchClusterComponent.getSolrClientForCollection(collectionId);
        String solrUrl = solrClient.getBaseUri();

        if (!isWithinCollection(path)) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        path = collection.get().solrParams.name+"/"+path;

        return proxyPostRequest(solrUrl, path, headers, params, entity);
    }

    /**
     * Same steps as the GET handler, with the body forwarded through proxyPutRequest.
     */
    @Path("{collection}/{path:.*}")
    @PUT
    public Response proxyPutRequestToSolr( @PathParam("collection") String collectionId,
                                           @PathParam("path") String path,
                                           @Context HttpHeaders headers,
                                           @Context RequestParams params,
                                           InputStream entity) throws Exception {
        Optional<Collection> collection = collectionComponent.getCollection(collectionId);

        if (!collection.isPresent()) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        SolrClient solrClient = searchClusterComponent.getSolrClientForCollection(collectionId);
        String solrUrl = solrClient.getBaseUri();

        if (!isWithinCollection(path)) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        path = collection.get().solrParams.name+"/"+path;

        return proxyPutRequest(solrUrl, path, headers, params, entity);
    }

    /**
     * Same steps as the GET handler, with the request sent through proxyDeleteRequest.
     */
    @Path("{collection}/{path:.*}")
    @DELETE
    public Response proxyDeleteRequestToSolr( @PathParam("collection") String collectionId,
                                              @PathParam("path") String path,
                                              @Context HttpHeaders headers,
                                              @Context RequestParams params,
                                              InputStream entity) throws Exception {

        Optional<Collection> collection = collectionComponent.getCollection(collectionId);

        if (!collection.isPresent()) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        SolrClient solrClient = searchClusterComponent.getSolrClientForCollection(collectionId);
        String solrUrl = solrClient.getBaseUri();

        if (!isWithinCollection(path)) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        path = collection.get().solrParams.name+"/"+path;

        return proxyDeleteRequest(solrUrl, path, headers, params);
    }

}
