package com.ixsadex.apollojj.call.impl;

import com.google.inject.Inject;
import com.ixsadex.apollojj.call.Call;
import com.ixsadex.apollojj.call.CallBuilder;
import com.ixsadex.apollojj.common.models.CallMethod;
import com.ixsadex.apollojj.common.models.CallParams;
import com.ixsadex.apollojj.component.ConfigurationComponent;
import com.ixsadex.apollojj.component.SearchClusterComponent;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Map;

import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.request.QueryRequest;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.util.ContentStreamBase;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton(multiple = true, baseClass = CallBuilder.class)
public class SolrCallBuilder implements CallBuilder {

    private static final Logger LOG = LoggerFactory.getLogger(SolrCallBuilder.class);
    private final SearchClusterComponent searchClusterComponent;

    ConfigurationComponent config;
    ObjectMapper mapper;

    @Inject
    public SolrCallBuilder(ConfigurationComponent config, SearchClusterComponent searchClusterComponent, ObjectMapper mapper) {
        this.config = config;
        this.searchClusterComponent = searchClusterComponent;
        this.mapper = mapper;
    }

    @Override
    public Call build(CallParams callParams) throws Exception {

        URI u = new URI(callParams.uri);

        String collection = u.getHost();
        if (collection == null) {
            collection = u.getAuthority();
        }

        String path = u.getPath();
        if(path == null) {
            path = "/";
        }

        LOG.info("-collection="+collection);
        LOG.info("-path="+path);


        // The collection name is passed to searchClusterComponent unchanged, so it may be null for
        // an opaque URI.
        SolrServer solrServer = searchClusterComponent.getSolrServer(collection);

        // build the Solr params ...
        ModifiableSolrParams solrParams = new ModifiableSolrParams();

        // initialize from incoming query parameters
        if (callParams.queryParams != null) {
            for (Map.Entry<String,String> e : callParams.queryParams.entrySet()) {
                // add appends, so a key that is repeated, or that appears in both sources, becomes
                // a multi-valued parameter.
                solrParams.add(e.getKey(), e.getValue());
            }
        }

        // ... then add the parameters from the query string of the full URI
        String query = u.getRawQuery();
        if (query != null) {
            // The raw query is split on & and on the first =, and only then decoded, so an encoded
            // & or = stays in its value. For "q=x&rows", q gets "x" and rows gets "". For "a=b=c",
            // a gets "b=c".
            String[] pars = query.split("&");
            if (pars.length > 0) {
                for (String par : pars) {
                    String[] kv = par.split("=", 2);
                    if(kv.length > 0)
                    {
                        String v;
                        if(kv.length > 1)
                            v = kv[1];
                        else
                            v = "";
                        // Both key and value are decoded, so %20 in either becomes a space.
                        solrParams.add(decode(kv[0]), decode(v));
                    }
                }
            }
        }

        // we should always return the response in XML format
        solrParams.set("wt", "xml");

        CallMethod m = callParams.method;
        if (m == null) {
            // default call method is GET
            m = CallMethod.GET;
        }

        SolrRequest req;

        // m is never null here because of the default above, and any method other than GET or POST
        // fails the build.
        switch (m) {
            case GET:
                req = new QueryRequest(solrParams, SolrRequest.METHOD.GET);
                break;
            case POST:
                if (callParams.entity != null) {
                    // raw body needs to be posted, not params
                    req = new SolrPayloadRequest();
                    // The method must be set here because SolrPayloadRequest starts as GET.
                    req.setMethod(SolrRequest.METHOD.POST);
                    ((SolrPayloadRequest)req).addContentStream(new ContentStreamBase.StringStream(String.valueOf(callParams.entity)));
                } else {
                    // Without an entity, a POST carries the same parameters a GET would, only sent
                    // by POST.
                    req = new QueryRequest(solrParams, SolrRequest.METHOD.POST);
                }
                break;
            default:
                throw new Exception("Method "+callParams.method+" not supported, only GET and POST are supported for solr://");
        }

        // Applies to both request kinds and replaces the empty path that SolrPayloadRequest starts
        // with.
        req.setPath(path);
        // Logged at info on every build, with the full parameters.
        LOG.info("Solr request params: "+req.getParams());
        LOG.info("Solr request path: "+req.getPath());
        LOG.info("Solr request method: "+req.getMethod());
        LOG.info("Solr content streams: "+req.getContentStreams());
        return new SolrCall(solrServer, req, mapper);
    }

    // Decodes percent escapes as URI.getQuery does, so a '+' stays a plus.
    private static String decode(String s) throws UnsupportedEncodingException {
        // For example, a+b%20c decodes to a+b c, where URLDecoder alone would give a b c.
        return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
    }

    @Override
    public String[] getSchemes() {
        return new String[] { "solr" };
    }
}
