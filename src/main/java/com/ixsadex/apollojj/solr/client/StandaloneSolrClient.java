package com.ixsadex.apollojj.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.sun.jersey.api.client.Client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A single Solr server (not SolrCloud), addressed by its base URL; its collections are its cores.
 */
public class StandaloneSolrClient implements SolrClient {
    private final Client client;
    private final MetricRegistry metrics;
    private final String baseUrl;

    /**
     * @param baseUrl e.g. http://127.0.0.1:8983/solr (a trailing slash is dropped)
     */
    public StandaloneSolrClient(String baseUrl, Client client, MetricRegistry metrics) {
        this.client = client;
        this.metrics = metrics;
        this.baseUrl = SolrHttp.trimBaseUrl(baseUrl);
    }

    @Override
    public String getBaseUri() {
        return baseUrl;
    }

    @Override
    public InfoAPI getInfoAPI() {
        return new InfoAPI(client, metrics, baseUrl);
    }

    @Override
    public SearchAPI getSearchAPI() {
        return new SearchAPI(client, metrics, baseUrl);
    }

    @Override
    public SchemaAPI getSchemaAPI() {
        return new SchemaAPI(client, metrics, baseUrl);
    }

    public CoreAdminAPI getCoreAdminAPI() {
        return new CoreAdminAPI(client, metrics, baseUrl);
    }

    public MBeanAPI getMBeanAPI() {
        return new MBeanAPI(client, metrics, baseUrl);
    }

    /** Whether the server has a core of that name. */
    @Override
    public boolean collectionExists(String name) throws SolrAPIException, IOException {
        return getCoreAdminAPI().getAllCoreStatus().containsKey(name);
    }

    /** The names of the server's cores. */
    @Override
    public Collection<String> listCollections() throws SolrAPIException, IOException {
        return new ArrayList<>(getCoreAdminAPI().getAllCoreStatus().keySet());
    }

    /** Nothing to release: the Jersey client belongs to the caller. */
    @Override
    public void close() throws IOException {
    }
}
