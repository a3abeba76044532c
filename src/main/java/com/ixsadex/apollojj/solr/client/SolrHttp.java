/*
 * Builds Solr URLs and performs JSON GET calls against them. trimBaseUrl normalizes a base URL,
 * url appends encoded path segments to it, and get adds the query string, calls Solr through the
 * Jersey client, and returns the parsed answer or throws. errorMessage pulls Solr's message out of
 * an answer for both of get's error branches. MAPPER parses answers in get and turns nodes into
 * typed objects in convert.
 */
package com.ixsadex.apollojj.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * GET requests to Solr's JSON APIs through a Jersey client, each one timed in the metric registry
 * under {@link SearchAPI#getName(URI, String)}.
 */
final class SolrHttp {

    /**
     * Unknown properties are ignored, so an answer with fields the model classes lack still maps
     * onto them.
     */
    static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Only static helpers, so no instances.
     */
    private SolrHttp() {
    }

    /** A base URL without trailing slashes. */
    static String trimBaseUrl(String baseUrl) {
        if (baseUrl == null) throw new IllegalArgumentException("Solr base URL must be given");
        String s = baseUrl.trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    /** baseUrl followed by the path, each segment of the path URL-encoded. */
    static String url(String baseUrl, String... paths) {
        StringBuilder sb = new StringBuilder(baseUrl);
        for (String path : paths) {
            for (String segment : path.split("/")) {
                // URLEncoder form-encodes a space as "+", which a path would read as a literal
                // plus, so "my core" is turned into "my%20core"; a real "+" is already "%2B" and
                // is untouched.
                if (!segment.isEmpty()) sb.append('/').append(encode(segment).replace("+", "%20"));
            }
        }
        return sb.toString();
    }

    /**
     * GETs url with the parameters and wt=json, and returns Solr's JSON answer. A connection
     * failure is an IOException; an HTTP error status, or a responseHeader.status other than 0, is a
     * SolrAPIException with Solr's own message.
     */
    static JsonNode get(Client client, MetricRegistry metrics, String url, MultivaluedMap<String, String> params)
            throws SolrAPIException, IOException {
        StringBuilder query = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, List<String>> e : params.entrySet()) {
                // A caller's wt is dropped so the answer is always JSON.
                if ("wt".equals(e.getKey())) continue;
                for (String v : e.getValue()) {
                    // Each value of a key is sent as its own pair, and a null value becomes
                    // "key=".
                    query.append(encode(e.getKey())).append('=').append(encode(v == null ? "" : v)).append('&');
                }
            }
        }
        // Always last, so the trailing "&" from the loop is never left dangling.
        query.append("wt=json");
        // url is used as given and must already be encoded, as url() produces it.
        URI uri = URI.create(url + "?" + query);
        // With no registry nothing is timed; the timer stops in the outer finally, so failed calls
        // are timed too.
        Timer.Context timer = metrics == null ? null : metrics.timer(SearchAPI.getName(uri, "GET")).time();
        try {
            ClientResponse response;
            try {
                response = client.resource(uri).accept(MediaType.APPLICATION_JSON_TYPE).get(ClientResponse.class);
            } catch (ClientHandlerException e) {
                // An interruption is rethrown as it is, so callers can tell it from a connection
                // failure.
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                if (cause instanceof InterruptedIOException) throw (InterruptedIOException) cause;
                throw new IOException("Could not call Solr at " + url + ": " + cause.getMessage(), cause);
            }
            try {
                int status = response.getStatus();
                String body = response.hasEntity() ? response.getEntity(String.class) : "";
                JsonNode json = null;
                try {
                    json = body.isEmpty() ? null : MAPPER.readTree(body);
                } catch (JsonProcessingException e) {
                    // A non-JSON body fails only on success; on an error status json stays null
                    // and the HTTP status message is used instead.
                    if (status < 300) throw new IOException("Solr's answer to " + url + " is not JSON: " + e.getMessage(), e);
                }
                // A success with an empty body or a JSON value that is not an object also ends
                // here, with the HTTP status as the code.
                if (status >= 300 || json == null || !json.isObject()) {
                    String message = json == null ? null : errorMessage(json);
                    throw new SolrAPIException(message != null ? message
                            : "Solr answered HTTP " + status + " (" + response.getClientResponseStatus() + ") to GET " + url, status);
                }
                // A missing responseHeader or status counts as 0.
                int solrStatus = json.path("responseHeader").path("status").asInt(0);
                // An "error" key fails the call even when the status is 0.
                if (solrStatus != 0 || json.has("error")) {
                    String message = errorMessage(json);
                    throw new SolrAPIException(message != null ? message : "Solr answered status " + solrStatus + " to GET " + url,
                            solrStatus);
                }
                return json;
            } catch (ClientHandlerException e) {
                // Reading the entity can fail after the status has arrived.
                throw new IOException("Could not read Solr's answer from " + url + ": " + e.getMessage(), e);
            } finally {
                // Releases the connection whether the answer is returned or an exception is
                // thrown.
                response.close();
            }
        } finally {
            if (timer != null) timer.stop();
        }
    }

    /** Solr's own error message in a JSON answer: error.msg, else exception.msg. */
    static String errorMessage(JsonNode json) {
        // path yields a missing node rather than null, so the chain never throws on absent keys.
        JsonNode msg = json.path("error").path("msg");
        if (!msg.isTextual()) msg = json.path("exception").path("msg");
        // A msg that is not text counts as absent, and callers fall back to their status messages.
        return msg.isTextual() ? msg.getTextValue() : null;
    }

    static <T> T convert(JsonNode node, Class<T> type) throws IOException {
        // Uses the same lenient MAPPER, so unknown properties are skipped; a type mismatch is an
        // IOException.
        return MAPPER.readValue(node, type);
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java platforms must support UTF-8, so this branch cannot be reached.
            throw new IllegalStateException(e);
        }
    }
}
