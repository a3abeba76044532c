package com.ixsadex.apollojj.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The MBeans (plugins and their statistics) of the cores of one Solr node: /{core}/admin/mbeans.
 */
public class MBeanAPI {
    private final Client client;
    private final MetricRegistry metrics;
    private final String baseUrl;

    public MBeanAPI(Client client, MetricRegistry metrics, String baseUrl) {
        this.client = client;
        this.metrics = metrics;
        this.baseUrl = SolrHttp.trimBaseUrl(baseUrl);
    }

    /**
     * The request handlers of the core whose class is className (e.g.
     * org.apache.solr.handler.component.SearchHandler) with their statistics, keyed by the name
     * they are registered under ("/select", ...): GET /{core}/admin/mbeans?cat=QUERYHANDLER&amp;stats=true.
     * Solr 4 also lists one handler of each class a second time, under the class name; that entry is
     * left out when a handler of its class is listed under a name, so summing the entries counts
     * each handler once.
     */
    public Map<String, MBeanInfo> getQueryMBeansOfClass(String core, String className) throws SolrAPIException, IOException {
        if (core == null) throw new IllegalArgumentException("the core must be given");
        MultivaluedMapImpl params = new MultivaluedMapImpl();
        params.add("cat", "QUERYHANDLER");
        params.add("stats", "true");
        params.add("json.nl", "map");
        JsonNode json = SolrHttp.get(client, metrics, SolrHttp.url(baseUrl, core, "admin/mbeans"), params);
        JsonNode handlers = json.path("solr-mbeans").path("QUERYHANDLER");
        Map<String, MBeanInfo> res = new LinkedHashMap<>();
        for (Iterator<Map.Entry<String, JsonNode>> it = handlers.getFields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            if (className == null || className.equals(e.getValue().path("class").getTextValue())) {
                res.put(e.getKey(), SolrHttp.convert(e.getValue(), MBeanInfo.class));
            }
        }
        // drop the class-name entry of a handler that is also listed under a name of its own
        for (Iterator<Map.Entry<String, MBeanInfo>> it = res.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, MBeanInfo> e = it.next();
            if (e.getKey().equals(e.getValue().className) && hasTwin(res, e.getKey(), e.getValue())) it.remove();
        }
        return res;
    }

    private static boolean hasTwin(Map<String, MBeanInfo> beans, String key, MBeanInfo bean) {
        for (Map.Entry<String, MBeanInfo> e : beans.entrySet()) {
            if (!e.getKey().equals(key) && bean.className.equals(e.getValue().className)) return true;
        }
        return false;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class MBeanInfo {
        @JsonProperty("class")
        public String className;
        public String description;
        /** null for plugins without statistics. */
        public MBeanStats stats;
    }

    /** A request handler's statistics: totalTime is in milliseconds over all requests. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class MBeanStats {
        public long requests;
        public long errors;
        public double totalTime;
    }
}
