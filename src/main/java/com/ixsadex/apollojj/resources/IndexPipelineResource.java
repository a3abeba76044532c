/*
 * Runs a batch of documents through a stored index pipeline for one collection, over REST. The
 * index endpoint returns the pipeline output. The debug endpoint returns the pipeline's stage list
 * together with the output collected by a callback. Both endpoints wrap the injected RequestParams
 * in an optional PipelineContext and hand off to indexWithCallback. That method resolves the
 * pipeline from the cache and the collection by id, makes sure Camel has the pipeline, writes
 * every document into a fresh exchange and sends it. Lookups that fail become 404 errors, and any
 * failure while the pipeline runs becomes a 500.
 */
package com.ixsadex.apollojj.resources;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.ixsadex.apollojj.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.common.error.CollectionErrors;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.common.models.Collection;
import com.ixsadex.apollojj.common.pipeline.PipelineDocument;
import com.ixsadex.apollojj.component.CollectionComponent;
import com.ixsadex.apollojj.component.ConfigurationComponent;
import com.ixsadex.apollojj.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollojj.component.HistoryStore;
import com.ixsadex.apollojj.component.ItemReadStore;
import com.ixsadex.apollojj.pipeline.CountingStageCallback;
import com.ixsadex.apollojj.pipeline.Pipeline;
import com.ixsadex.apollojj.pipeline.PipelineContext;
import com.ixsadex.apollojj.pipeline.PipelineErrors;
import com.ixsadex.apollojj.pipeline.StageCallback;
import com.ixsadex.apollojj.pipeline.index.DebugCollectingStageCallback;
import com.ixsadex.apollojj.pipeline.index.IndexCamelPipeline;
import com.ixsadex.apollojj.pipeline.index.IndexPipelineCache;
import com.ixsadex.apollojj.pipeline.index.IndexPipelineExchange;
import com.ixsadex.apollojj.pipeline.index.IndexPipelineStore;
import com.ixsadex.apollojj.rest.RequestParams;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.spi.resource.Singleton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * One instance serves every request, so the final fields, including countingCallback, are shared
 * by all calls.
 */
@Singleton
@ServiceName("index-pipelines")
@Path("/index-pipelines")
public class IndexPipelineResource extends AbstractPipelineResource implements IndexPipelineClientResource {

    @Context
    private HttpServletResponse servletResponse;

    private final CollectionComponent collectionComponent;
    private final IndexCamelPipeline camel;
    private final MetricRegistry metricRegistry;
    private final IndexPipelineCache pipelineCache;

    /**
     * Built once in the constructor and passed on every index request, so whatever it counts in
     * the metric registry adds up across all requests rather than per call.
     */
    private final CountingStageCallback<PipelineDocument> countingCallback;

    @Inject
    public IndexPipelineResource(IndexCamelPipeline camel,
                                 IndexPipelineStore pipelineStore,
                                 IndexPipelineCache pipelineCache,
                                 CuratorServiceRegistryComponent serviceRegistry,
                                 HistoryStore historyStore,
                                 ConfigurationComponent config,
                                 CollectionComponent collectionComponent,
                                 ObjectMapper mapper,
                                 ServletContext context,
                                 MetricRegistry metricRegistry) throws Exception {
        // debug reads pipelines through the inherited store, while indexWithCallback reads them
        // through pipelineCache, which is kept here.
        super(camel, pipelineStore, serviceRegistry, historyStore, config, mapper, context);
        this.collectionComponent = collectionComponent;
        this.camel = camel;
        this.metricRegistry = metricRegistry;
        this.pipelineCache = pipelineCache;

        countingCallback = new CountingStageCallback<>(metricRegistry);
    }


    @Override
    @POST
    @Path("{id}/collections/{collection}/index")
    @Consumes({
        "application/vnd.ixsadex-document;qs=0.9", "application/json",
        "application/*", "text/*"
    })
    @Produces({
        "application/vnd.ixsadex-document;qs=0.9",
        "application/json"
    })
    public List<PipelineDocument> index(@PathParam("id") String pipelineId,
                                        @PathParam("collection") String collectionId,
                                        @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
                                        @QueryParam("echo") @DefaultValue("true") Boolean echo,
                                        @QueryParam("bufferDocsForSolr") Boolean bufferDocsForSolr,
                                        List<PipelineDocument> documents,
                                        @Context RequestParams params) throws RESTError, IOException {
        // ctx stays null when Jersey supplies no RequestParams; indexWithCallback then keeps the
        // exchange's own context instead of replacing it.
        PipelineContext ctx = null;
        if (params != null) {
            ctx = new PipelineContext();
            ctx.setProperty(PipelineContext.REQUEST_PARAMS, params);
        }

        // indexWithCallback takes bufferDocsForSolr before simulate, the reverse of this method's
        // parameter order, so keep the arguments in this order.
        Iterator<PipelineDocument> docsOut = indexWithCallback(
                pipelineId, collectionId, bufferDocsForSolr, simulate, documents, ctx, countingCallback
        );

        // Only with echo=true is the iterator drained into a list for the response body; with
        // echo=false the iterator is left unread and the body is null.
        if (echo) {
            return Lists.newArrayList(docsOut);
        } else {
            return null;
        }
    }

    @Override
    @POST
    @Path("{id}/collections/{collection}/debug")
    @Consumes({
        "application/vnd.ixsadex-document;qs=0.9", "application/json",
        "application/*", "text/*"
    })
    @Produces({
        "application/vnd.ixsadex-document;qs=0.9",
        "application/json"
    })
    public IndexPipelineDebugResponse debug(@PathParam("id") String pipelineId,
                                            @PathParam("collection") String collectionId,
                                            @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
                                            @QueryParam("bufferDocsForSolr") Boolean bufferDocsForSolr,
                                            List<PipelineDocument> documents,
                                            @Context RequestParams params) throws RESTError, IOException {
        // Checks the stored pipeline first so the response can list its stages; indexWithCallback
        // later looks the id up again in the cache and can still throw its own 404.
        final IndexPipelineDebugResponse response = new IndexPipelineDebugResponse();
        final ItemReadStore.ItemAndVersion<Pipeline> pipeline = store.getItem(pipelineId);
        if (!pipeline.isPresent()) {
            throw new RESTError(
                    ClientResponse.Status.NOT_FOUND, PipelineErrors.UnknownPipeline,
                    "Pipeline '" + pipelineId + "' does not exist"
            );
        }

        response.stages = pipeline.get().getStages();

        PipelineContext ctx = null;
        if (params != null) {
            ctx = new PipelineContext();
            ctx.setProperty(PipelineContext.REQUEST_PARAMS, params);
        }

        // A new collecting callback for each debug call keeps the output of separate requests
        // apart, unlike the shared countingCallback.
        DebugCollectingStageCallback callback = new DebugCollectingStageCallback();
        Iterator<PipelineDocument> docsOut =
                indexWithCallback(pipelineId, collectionId, bufferDocsForSolr, simulate, documents, ctx, callback);

        // finish receives the fully drained output, and only after that is getCollectedOutput
        // read; reading it before finish would skip the final documents.
        callback.finish(Lists.newArrayList(docsOut));
        response.output = callback.getCollectedOutput();
        return response;
    }

    /**
     * Shared path for both endpoints: it checks the pipeline, then the collection, so an unknown
     * pipeline is reported even when the collection is also unknown. documents must not be null,
     * because the for-each below reads it directly. A null callback falls back to the default one.
     * The returned iterator comes straight from camel.sendToPipeline.
     */
    public Iterator<PipelineDocument> indexWithCallback(String pipelineId,
                                                        String collectionId,
                                                        Boolean bufferDocsForSolr,
                                                        Boolean simulate,
                                                        List<PipelineDocument> documents,
                                                        PipelineContext context,
                                                        StageCallback<PipelineDocument> callback) throws RESTError, IOException {
        ItemReadStore.ItemAndVersion<Pipeline> pipeline = pipelineCache.getItem(pipelineId);
        if (!pipeline.isPresent()) {
            throw new RESTError(
                    ClientResponse.Status.NOT_FOUND, PipelineErrors.UnknownPipeline, "Unknown pipeline " + pipelineId
            );
        }

        final Optional<Collection> collection = collectionComponent.getCollection(collectionId);
        if (!collection.isPresent()) {
            throw new RESTError(
                    ClientResponse.Status.NOT_FOUND, CollectionErrors.NotExists, "Unknown collection " + collectionId
            );
        }

        // Makes sure the Camel side holds this pipeline definition before any document is sent to
        // it.
        camel.ensurePipeline(pipeline.get());

        // One map carries the collection id, the optional async flag and simulate; the same map is
        // put on the exchange context and passed to sendToPipeline.
        Map<String, Object> requestParams = new HashMap<String, Object>();
        requestParams.put(PipelineContext.COLLECTION_PROPERTY, collectionId);
        // The index endpoint gives bufferDocsForSolr no default, so without the query parameter
        // the ASYNC key is simply absent rather than set to false.
        if (bufferDocsForSolr != null) {
            requestParams.put(PipelineContext.ASYNC, bufferDocsForSolr);
        }
        requestParams.put(PipelineContext.SIMULATE, simulate);
        if (callback == null) {
            callback = IndexCamelPipeline.DEFAULT_CALLBACK;
        }

        try {
            IndexPipelineExchange ex = new IndexPipelineExchange(callback, metricRegistry);
            // A caller-supplied context, which holds REQUEST_PARAMS, replaces the exchange's own.
            // The request map is set afterwards so that it lands on the context that is actually
            // used.
            if (context != null) {
                ex.setContext(context);
            }
            ex.getContext().setProperties(requestParams);
            // Every input document is queued on the exchange before the pipeline is invoked.
            for (PipelineDocument doc : documents) {
                ex.write(doc);
            }

            return camel.sendToPipeline(pipeline.get(), ex, requestParams);
        } catch (Exception e) {
            throw new RESTError(
                    ClientResponse.Status.INTERNAL_SERVER_ERROR, PipelineErrors.PipelineRuntimeError, e
            );
        }
    }

    /**
     * Copies the query parameters into a plain map, giving each key its own list, for example
     * ?a=1&a=2 gives {a:[1,2]}. It returns null both when uriInfo is null and when there are no
     * query parameters, because the map is only created on the first entry.
     */
    public static Map<String, List<String>> getRequestParams(UriInfo uriInfo) {
        Map<String, List<String>> res = null;
        if (uriInfo == null) {
            return null;
        } else {
            MultivaluedMap<String, String> m = uriInfo.getQueryParameters();
            for (Map.Entry<String, List<String>> e : m.entrySet()) {
                if (res == null) {
                    res = new HashMap<>();
                }
                res.put(e.getKey(), new ArrayList<String>(e.getValue()));
            }
        }
        return res;
    }

}
