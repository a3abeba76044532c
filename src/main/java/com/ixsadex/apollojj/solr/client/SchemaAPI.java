/*
 * Reads the field and dynamic-field definitions of a collection's schema from Solr and returns
 * them as maps keyed by name. Both public methods go through read and differ only in the URL
 * segment and in the JSON key of the list ("fields" or "dynamicFields"). read converts each
 * element of that list into the requested SolrField type. Every call makes a fresh request, and
 * nothing is cached.
 */
package com.ixsadex.apollojj.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollojj.solr.client.models.SolrDynamicField;
import com.ixsadex.apollojj.solr.client.models.SolrField;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

/**
 * The schema of a collection, read through Solr's schema REST API (/{collection}/schema/...).
 */
public class SchemaAPI {
    private final Client client;
    private final MetricRegistry metrics;
    private final String baseUrl;

    public SchemaAPI(Client client, MetricRegistry metrics, String baseUrl) {
        this.client = client;
        this.metrics = metrics;
        this.baseUrl = SolrHttp.trimBaseUrl(baseUrl);
    }

    /** The fields of the collection's schema by name, in Solr's order: /schema/fields?showDefaults=true. */
    public Map<String, SolrField> getFieldsAsMap(String collection) throws SolrAPIException, IOException {
        return read(collection, "fields", "fields", SolrField.class);
    }

    /** The dynamic fields by pattern ("*_s", ...), in Solr's order: /schema/dynamicfields?showDefaults=true. */
    public Map<String, SolrDynamicField> getDynamicFieldsAsMap(String collection) throws SolrAPIException, IOException {
        return read(collection, "dynamicfields", "dynamicFields", SolrDynamicField.class);
    }

    /**
     * Keyed by each field's name in a LinkedHashMap, so the order is Solr's; a name listed twice
     * keeps its first position but holds the later definition.
     */
    private <T extends SolrField> Map<String, T> read(String collection, String path, String key, Class<T> type)
            throws SolrAPIException, IOException {
        // Checked before the URL is built, so no request goes out without a collection.
        if (collection == null) throw new IllegalArgumentException("the collection must be given");
        MultivaluedMapImpl params = new MultivaluedMapImpl();
        // With showDefaults=true, Solr includes the properties each field takes from its field
        // type, not only the ones set on the field itself.
        params.add("showDefaults", "true");
        JsonNode json = SolrHttp.get(client, metrics, SolrHttp.url(baseUrl, collection, "schema", path), params);
        Map<String, T> fields = new LinkedHashMap<>();
        for (JsonNode node : json.path(key)) {
            T field = SolrHttp.convert(node, type);
            fields.put(field.name, field);
        }
        return fields;
    }
}
