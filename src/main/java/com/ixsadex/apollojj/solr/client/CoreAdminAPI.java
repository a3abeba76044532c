/*
 * Asks one Solr node for the status of all its cores and maps Solr's JSON answer onto plain
 * objects. getAllCoreStatus sends the STATUS request through SolrHttp, then converts each entry of
 * the answer's "status" section into a CoreStatus, whose "index" section becomes an IndexStatus.
 * An instance keeps only the client, the metric registry and the base URL given at construction,
 * so no state carries over from one call to the next.
 */
package com.ixsadex.apollojj.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The cores of one Solr node: /admin/cores.
 */
public class CoreAdminAPI {
    private final Client client;
    private final MetricRegistry metrics;
    private final String baseUrl;

    /**
     * The base URL goes through SolrHttp.trimBaseUrl once, here, so every request path is built
     * from the same form of it.
     */
    public CoreAdminAPI(Client client, MetricRegistry metrics, String baseUrl) {
        this.client = client;
        this.metrics = metrics;
        this.baseUrl = SolrHttp.trimBaseUrl(baseUrl);
    }

    /** The status of every core of the node, by core name: GET /admin/cores?action=STATUS. */
    public Map<String, CoreStatus> getAllCoreStatus() throws SolrAPIException, IOException {
        MultivaluedMapImpl params = new MultivaluedMapImpl();
        params.add("action", "STATUS");
        JsonNode json = SolrHttp.get(client, metrics, SolrHttp.url(baseUrl, "admin/cores"), params);
        // A LinkedHashMap keeps the cores in the order Solr lists them under "status", each keyed
        // by its core name.
        Map<String, CoreStatus> res = new LinkedHashMap<>();
        for (Iterator<Map.Entry<String, JsonNode>> it = json.path("status").getFields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            res.put(e.getKey(), SolrHttp.convert(e.getValue(), CoreStatus.class));
        }
        return res;
    }

    /**
     * Keys in Solr's answer that have no field here are skipped during conversion instead of
     * making it fail; boxed fields stay null when Solr leaves a value out.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CoreStatus {
        public String name;
        public String instanceDir;
        public String dataDir;
        public String startTime;
        /** Milliseconds since the core started. */
        public Long uptime;
        public IndexStatus index;

        /**
         * Null fields print as "null", and index is printed through IndexStatus.toString.
         */
        @Override
        public String toString() {
            return "CoreStatus{name='" + name + "', instanceDir='" + instanceDir + "', dataDir='" + dataDir
                    + "', startTime=" + startTime + ", uptime=" + uptime + ", index=" + index + "}";
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class IndexStatus {
        public Long numDocs;
        public Long maxDoc;
        public Long deletedDocs;
        public Long sizeInBytes;
        public Date lastModified;

        @Override
        public String toString() {
            return "{numDocs=" + numDocs + ", maxDoc=" + maxDoc + ", deletedDocs=" + deletedDocs + ", sizeInBytes=" + sizeInBytes + ", lastModified=" + lastModified + "}";
        }
    }
}
