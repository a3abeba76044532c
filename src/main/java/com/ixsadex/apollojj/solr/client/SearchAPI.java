package com.ixsadex.apollojj.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Searches of a Solr collection.
 */
public class SearchAPI {
    private final Client client;
    private final MetricRegistry metrics;
    private final String baseUrl;

    public SearchAPI(Client client, MetricRegistry metrics, String baseUrl) {
        this.client = client;
        this.metrics = metrics;
        this.baseUrl = SolrHttp.trimBaseUrl(baseUrl);
    }

    /**
     * The metric name of a request to Solr: "solr", the path's segments and the method, e.g.
     * solr.solr.logs.select.GET for GET /solr/logs/select.
     */
    public static String getName(URI uri, String method) {
        String path = uri.getPath() == null ? "" : uri.getPath().replaceAll("^/+|/+$", "").replace('/', '.');
        return MetricRegistry.name("solr", path, method);
    }

    /**
     * GET {baseUrl}/{collection}/{requestHandler}?q={query}&amp;{additionalParams}&amp;wt=json.
     */
    public SearchResponse doSearch(SearchRequest request) throws SolrAPIException, IOException {
        if (request.collection == null) throw new IllegalArgumentException("the collection to search must be given");
        MultivaluedMapImpl params = new MultivaluedMapImpl();
        if (request.query != null) params.add("q", request.query);
        if (request.additionalParams != null) {
            for (Map.Entry<String, List<String>> e : request.additionalParams.entrySet()) {
                for (String v : e.getValue()) params.add(e.getKey(), v);
            }
        }
        String handler = request.requestHandler == null ? "select" : request.requestHandler;
        return SolrHttp.convert(
                SolrHttp.get(client, metrics, SolrHttp.url(baseUrl, request.collection, handler), params), SearchResponse.class);
    }

    /**
     * A search of a collection: new SearchRequest("logs", "*:*", "select") asks the collection
     * "logs" for q=*:* through its /select handler. More parameters (rows, fq, sort, ...) go in
     * additionalParams.
     */
    public static class SearchRequest {
        public final String collection;
        public final String query;
        public final String requestHandler;
        public final MultivaluedMapImpl additionalParams = new MultivaluedMapImpl();

        public SearchRequest(String collection, String query, String requestHandler) {
            this.collection = collection;
            this.query = query;
            this.requestHandler = requestHandler;
        }
    }

    /** Solr's answer to a search: its "response" section (grouped and facet results are not read). */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SearchResponse {
        public Response response;

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class Response {
            public long numFound;
            public long start;
            public List<Map<String, Object>> docs;
        }
    }
}
