/*
 * SolrJ request that carries raw content streams as its body instead of parameters. It starts as a
 * GET with an empty path, which callers replace. getParams returns its own parameter set, which
 * nothing here fills. process times one server request and wraps the returned NamedList in a
 * SolrResponseBase.
 */
package com.ixsadex.apollojj.call.impl;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;

import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrResponse;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.SolrResponseBase;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.ContentStream;

public class SolrPayloadRequest extends SolrRequest {

    private static final long serialVersionUID = -5783999826139227687L;
    /**
     * transient, so the streams are left out if the request is serialized.
     */
    transient Collection<ContentStream> streams = new LinkedList<ContentStream>();
    private ModifiableSolrParams params = new ModifiableSolrParams();

    public SolrPayloadRequest() {
        super(METHOD.GET, "");
    }

    @Override
    public SolrParams getParams() {
        return params;
    }

    public void addContentStream(ContentStream stream) {
        streams.add(stream);
    }

    @Override
    public Collection<ContentStream> getContentStreams() throws IOException {
        return streams;
    }

    public SolrResponse process(final SolrServer server) throws SolrServerException, IOException {
        // The elapsed time covers only the server.request call.
        long startTime = System.currentTimeMillis();
        SolrResponseBase res = new SolrResponseBase();
        res.setResponse(server.request(this));
        res.setElapsedTime(System.currentTimeMillis() - startTime);
        return res;
    }
}
