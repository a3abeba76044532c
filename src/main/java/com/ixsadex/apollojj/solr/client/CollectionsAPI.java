package com.ixsadex.apollojj.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

/**
 * Solr's Collections API (/admin/collections) on one node of a SolrCloud cluster.
 */
public class CollectionsAPI {
    private final Client client;
    private final MetricRegistry metrics;
    private final String baseUrl;

    public CollectionsAPI(Client client, MetricRegistry metrics, String baseUrl) {
        this.client = client;
        this.metrics = metrics;
        this.baseUrl = SolrHttp.trimBaseUrl(baseUrl);
    }

    /**
     * action=CREATE with the command's name, numShards, replicationFactor and
     * collection.configName (each one left out when null). Solr's refusal, or a core that could not
     * be created on some node, is a SolrAPIException with Solr's message.
     */
    public void createCollection(CreateCollectionCmd cmd) throws SolrAPIException, IOException {
        MultivaluedMapImpl params = new MultivaluedMapImpl();
        params.add("action", "CREATE");
        params.add("name", cmd.name);
        if (cmd.numShards != null) params.add("numShards", cmd.numShards.toString());
        if (cmd.replicationFactor != null) params.add("replicationFactor", cmd.replicationFactor.toString());
        if (cmd.collectionConfigName != null) params.add("collection.configName", cmd.collectionConfigName);
        call(params);
    }

    /** action=DELETE. */
    public void deleteCollection(String name) throws SolrAPIException, IOException {
        MultivaluedMapImpl params = new MultivaluedMapImpl();
        params.add("action", "DELETE");
        params.add("name", name);
        call(params);
    }

    private void call(MultivaluedMapImpl params) throws SolrAPIException, IOException {
        JsonNode json = SolrHttp.get(client, metrics, SolrHttp.url(baseUrl, "admin/collections"), params);
        // Solr 4 answers status 0 with a "failure" section ({node: message}) when cores failed on nodes
        JsonNode failure = json.path("failure");
        if (failure.isTextual()) throw new SolrAPIException(failure.getTextValue());
        if (failure.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (Iterator<Map.Entry<String, JsonNode>> it = failure.getFields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> e = it.next();
                if (sb.length() > 0) sb.append("; ");
                if (!e.getKey().isEmpty()) sb.append(e.getKey()).append(": ");
                sb.append(e.getValue().isTextual() ? e.getValue().getTextValue() : e.getValue().toString());
            }
            throw new SolrAPIException(sb.toString());
        }
    }

    /**
     * The parameters of a CREATE: the collection's name, shards, replicas and config set.
     */
    public static class CreateCollectionCmd {
        public String name;
        public Integer numShards;
        public Integer replicationFactor;
        public String collectionConfigName;
    }
}
