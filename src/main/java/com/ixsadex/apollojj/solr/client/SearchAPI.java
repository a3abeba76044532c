package com.ixsadex.apollojj.solr.client;

import com.codahale.metrics.MetricRegistry;

import java.net.URI;

/**
 * Searches of a Solr collection.
 */
public class SearchAPI {

    /**
     * The metric name of a request to Solr: "solr", the path's segments and the method, e.g.
     * solr.solr.logs.select.GET for GET /solr/logs/select.
     */
    public static String getName(URI uri, String method) {
        String path = uri.getPath() == null ? "" : uri.getPath().replaceAll("^/+|/+$", "").replace('/', '.');
        return MetricRegistry.name("solr", path, method);
    }
}
