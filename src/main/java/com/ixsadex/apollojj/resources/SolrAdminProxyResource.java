/*
 * Forwards requests of every HTTP method under /solrAdmin/{searchClusterId}/... to the Solr server
 * of the named search cluster. Each handler follows the same steps: it resolves the cluster id to
 * a Solr client through the search cluster component and answers 404 when none is found. Otherwise
 * it passes the client's base URI, the remaining path, the headers and the query parameters (plus
 * the body for PUT and POST) to the matching proxy method inherited from AbstractProxyResource.
 * The {path:.*} template lets the forwarded path span several slash-separated segments. No request
 * state is kept on this singleton; only injected components are held.
 */
package com.ixsadex.apollojj.resources;

import com.google.inject.Inject;
import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.component.ClientComponent;
import com.ixsadex.apollojj.component.ConfigurationComponent;
import com.ixsadex.apollojj.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollojj.component.HistoryStore;
import com.ixsadex.apollojj.component.SearchClusterComponent;
import com.ixsadex.apollojj.rest.RequestParams;
import com.ixsadex.apollojj.solr.client.SolrClient;
import com.sun.jersey.spi.resource.Singleton;

import java.io.InputStream;

import javax.servlet.ServletContext;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Presents a proxy resource that directs all requests to a Solr server
 */
@Singleton
@ServiceName("solrAdmin")
@Path("/solrAdmin")
public class SolrAdminProxyResource extends AbstractProxyResource {
    public static final String SERVICE_NAME = "solrAdmin";
    public static final String PATH = "/" + SERVICE_NAME;
    protected final Logger LOG = LoggerFactory.getLogger(getClass());
    /**
     * Maps a search cluster id to its Solr client; every handler depends on it before anything is
     * proxied.
     */
    private final SearchClusterComponent searchClusterComponent;

    //------------------------------------------------------------------------------
    // Constructor
    //------------------------------------------------------------------------------

    @Inject
    public SolrAdminProxyResource(CuratorServiceRegistryComponent serviceRegistry,
                                  HistoryStore historyStore,
                                  ConfigurationComponent config,
                                  ClientComponent client,
                                  SearchClusterComponent searchClusterComponent,
                                  ServletContext context) throws Exception {
        // The base class takes the client component and the registry pieces; this class keeps only
        // the search cluster component for itself.
        super(serviceRegistry, historyStore, config, client, context);
        this.searchClusterComponent = searchClusterComponent;
    }

    /**
     * Turns an IllegalArgumentException from the cluster lookup into null, so each handler can
     * reply 404 instead of failing with a server error; any other exception from the lookup still
     * propagates to the caller.
     */
    private SolrClient getSolrClient(String searchClusterId) {
        try {
            return searchClusterComponent.getSolrClientForSearchCluster(searchClusterId);
        } catch (IllegalArgumentException e) {
            // Null is the only "no such cluster" signal the handlers test for.
            return null;
        }
    }

    /**
     * Handle HTTP HEAD method - proxy to Solr
     * @param path - The path request
     * @return - The HTTP result
     * @throws Exception
     */
    @Path("{searchClusterId}/{path:.*}")
    @HEAD
    public Response proxyHeadRequestToSolr(@PathParam("searchClusterId") String searchClusterId,
                                           @PathParam("path") String path,
                                           @Context HttpHeaders headers,
                                           @Context RequestParams params) throws Exception {
        // HEAD follows the same resolve-then-forward sequence as the other methods; only the
        // inherited proxy call differs.
        SolrClient solrClient = getSolrClient(searchClusterId);
        if (solrClient == null) {
            // Solr is never contacted here; the 404 carries no entity.
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // Only the client's base URI is used; the inherited proxy method sends the request itself,
        // not the Solr client.
        String solrUrl = solrClient.getBaseUri();
        return proxyHeadRequest(solrUrl, path, headers, params);
    }

    /**
     * Handle HTTP OPTIONS method - proxy to Solr
     * @param path - The path request
     * @return - The HTTP result
     * @throws Exception
     */
    @Path("{searchClusterId}/{path:.*}")
    @OPTIONS
    public Response proxyOptionsRequestToSolr(@PathParam("searchClusterId") String searchClusterId,
                                              @PathParam("path") String path,
                                              @Context HttpHeaders headers,
                                              @Context RequestParams params) throws Exception {
        // OPTIONS is forwarded rather than answered locally, so Solr decides which methods it
        // reports.
        SolrClient solrClient = getSolrClient(searchClusterId);
        if (solrClient == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        String solrUrl = solrClient.getBaseUri();
        return proxyOptionsRequest(solrUrl, path, headers, params);
    }

    /**
     * Handle HTTP GET method - proxy to Solr
     * @param path - The path request
     * @return - The HTTP result
     * @throws Exception
     */
    @Path("{searchClusterId}/{path:.*}")
    @GET
    public Response proxyGetRequestToSolr(@PathParam("searchClusterId") String searchClusterId,
                                          @PathParam("path") String path,
                                          @Context HttpHeaders headers,
                                          @Context RequestParams params) throws Exception {
        // Example: GET /solrAdmin/main/admin/cores gives searchClusterId "main" and path
        // "admin/cores", which proxyGetRequest combines with the base URI of cluster "main".
        SolrClient solrClient = getSolrClient(searchClusterId);
        if (solrClient == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        String solrUrl = solrClient.getBaseUri();
        // Headers and query parameters are passed through unchanged; the inherited method decides
        // how they are copied onto the outgoing request.
        return proxyGetRequest(solrUrl, path, headers, params);
    }

    /**
     * Handle HTTP PUT method - proxy to Solr
     * @param path - The path request
     * @param entity - The HTTP body
     * @return - The HTTP result
     * @throws Exception
     */
    @Path("{searchClusterId}/{path:.*}")
    @PUT
    public Response proxyPutRequestToSolr(@PathParam("searchClusterId") String searchClusterId,
                                          @PathParam("path") String path,
                                          @Context HttpHeaders headers,
                                          @Context RequestParams params,
                                          InputStream entity) throws Exception {
        // The body stream is not read here; if the cluster is unknown, the method returns before
        // the stream is touched.
        SolrClient solrClient = getSolrClient(searchClusterId);
        if (solrClient == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        String solrUrl = solrClient.getBaseUri();
        // The entity stream goes to the proxy method as is and can be consumed only once.
        return proxyPutRequest(solrUrl, path, headers, params, entity);
    }

    /**
     * Handle HTTP POST method - proxy to Solr
     * @param path - The path request
     * @param entity - The HTTP body
     * @return - The HTTP result
     * @throws Exception
     */
    @Path("{searchClusterId}/{path:.*}")
    @POST
    public Response proxyPostRequestToSolr(@PathParam("searchClusterId") String searchClusterId,
                                           @PathParam("path") String path,
                                           @Context HttpHeaders headers,
                                           @Context RequestParams params,
                                           InputStream entity) throws Exception {
        // POST mirrors PUT: the lookup comes first, then the body is handed on.
        SolrClient solrClient = getSolrClient(searchClusterId);
        if (solrClient == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        String solrUrl = solrClient.getBaseUri();
        // Solr's response, including its status, comes back as the proxy method builds it.
        return proxyPostRequest(solrUrl, path, headers, params, entity);
    }

    /**
     * Handle HTTP DELETE method - proxy to Solr
     * @param path - The path request
     * @return - The HTTP result
     * @throws Exception
     */
    @Path("{searchClusterId}/{path:.*}")
    @DELETE
    public Response proxyDeleteRequestToSolr(@PathParam("searchClusterId") String searchClusterId,
                                             @PathParam("path") String path,
                                             @Context HttpHeaders headers,
                                             @Context RequestParams params) throws Exception {
        // DELETE takes no body, so only the path, headers and parameters are forwarded.
        SolrClient solrClient = getSolrClient(searchClusterId);
        if (solrClient == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        String solrUrl = solrClient.getBaseUri();
        // As in every handler, an unknown cluster has already returned 404 before this call.
        return proxyDeleteRequest(solrUrl, path, headers, params);
    }
}
