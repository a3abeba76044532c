/*
 * Runs a prepared Solr request and returns its raw response text instead of a parsed result.
 * execute installs a parser that only buffers the body, then sends the request. It builds the
 * result map from what was buffered and from whatever was thrown.
 */
package com.ixsadex.apollojj.call.impl;

import com.ixsadex.apollojj.call.Call;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.solr.client.solrj.ResponseParser;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.common.util.NamedList;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolrCall implements Call {
    private static final Logger LOG = LoggerFactory.getLogger(SolrCall.class);

    SolrServer server;
    SolrRequest req;
    ObjectMapper mapper;

    /**
     * Stores the response body as a string and returns null in place of a NamedList, so nothing
     * reaches the caller through Solr's return value.
     */
    private static class BufferingXMLResponseParser extends ResponseParser {

        String body = null;

        @Override
        public String getWriterType() {
            // Sent as wt=, so it names Solr's XML writer, matching the wt=xml that SolrCallBuilder
            // sets.
            return "xml";
        }

        @Override
        public NamedList<Object> processResponse(InputStream body, String encoding) {
            try {
                // this.body is needed because the parameter shadows the field.
                this.body = IOUtils.toString(body, encoding);
            } catch (IOException e) {
                // A read failure leaves body null, which execute treats as no body.
                this.body = null;
                LOG.warn("Error processing Solr response", e);
            }
            return null;
        }

        @Override
        public NamedList<Object> processResponse(Reader reader) {
            try {
                body = IOUtils.toString(reader);
            } catch (IOException e) {
                body = null;
                LOG.warn("Error processing Solr response", e);
            }
            return null;
        }
    }

    public SolrCall(SolrServer server, SolrRequest req, ObjectMapper mapper) {
        this.server = server;
        this.req = req;
        this.mapper = mapper;
    }

    @Override
    public Map<String, Object> execute() throws Exception {

        Throwable error = null;
        BufferingXMLResponseParser buf = new BufferingXMLResponseParser();

        req.setResponseParser(buf);
        try {
            server.request(req);
        } catch (Exception e) {
            error = e;
        } catch (Error e) {
            // catch OOM errors, etc ...
            error = e;
        }

        Map<String,Object> map = new HashMap<String, Object>();
        // A buffered body wins even when a Throwable was also caught. With no body, no error gives
        // 204, and a caught Throwable gives 500 with the Throwable itself under error.
        if (buf.body != null) {
            map.put("mimeType", "application/xml");
            map.put("entity", buf.body);
        } else if (error == null) {
            map.put("status", 204);
        } else {
            map.put("status", 500);
            map.put("error", error);
        }
        return map;
    }

    @Override
    public void close() {

    }
}
