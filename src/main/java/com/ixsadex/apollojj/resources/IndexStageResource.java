/*
 * Provides REST endpoints for index stages. One reports the metrics recorded for a stage type in
 * the shared MetricRegistry. The other runs a single stored stage instance on a batch of documents
 * in the context of a collection and returns the documents that come out. testStage loads the
 * stage config from the inherited store and asks Camel for the matching stage. It then checks that
 * the collection exists and sends each document on its own with the default callback, gathering
 * the results in one collector. Lookups that fail become 404 errors, and a failure while running
 * becomes a 500.
 */
package com.ixsadex.apollojj.resources;

import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.ixsadex.apollojj.client.resources.IndexStageClientResource;
import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.common.error.Errors;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.common.models.Collection;
import com.ixsadex.apollojj.common.pipeline.PipelineDocument;
import com.ixsadex.apollojj.common.util.TypeUtils;
import com.ixsadex.apollojj.component.CollectionComponent;
import com.ixsadex.apollojj.component.ConfigurationComponent;
import com.ixsadex.apollojj.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollojj.component.HistoryStore;
import com.ixsadex.apollojj.component.ItemReadStore;
import com.ixsadex.apollojj.pipeline.AbstractStage;
import com.ixsadex.apollojj.pipeline.PipelineContext;
import com.ixsadex.apollojj.pipeline.PipelineErrors;
import com.ixsadex.apollojj.pipeline.StageConfig;
import com.ixsadex.apollojj.pipeline.index.IndexCamelPipeline;
import com.ixsadex.apollojj.pipeline.index.IndexStageConfigStore;
import com.ixsadex.apollojj.pipeline.index.PipelineDocumentCollector;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.spi.resource.Singleton;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.map.ObjectMapper;

@Singleton
@ServiceName("index-stages")
@Path("/index-stages")
public class IndexStageResource extends AbstractStageResource implements IndexStageClientResource {

    private final MetricRegistry registry;
    private final IndexCamelPipeline camel;
    private final CollectionComponent collectionComponent;

    @Inject
    public IndexStageResource(IndexCamelPipeline camel,
                              IndexStageConfigStore store,
                              CuratorServiceRegistryComponent serviceRegistry,
                              HistoryStore historyStore,
                              ConfigurationComponent config,
                              ServletContext context,
                              MetricRegistry registry,
                              ObjectMapper mapper,
                              CollectionComponent collectionComponent) throws Exception {
        super(camel, store, serviceRegistry, historyStore, config, mapper, context);
        this.registry = registry;
        this.camel = camel;
        this.collectionComponent = collectionComponent;
    }


    @GET
    @Path("{type}/metrics")
    @Produces("application/json")
    public Map<String, Metric> getStageMetrics(@PathParam("type") String type) throws RESTError {
        Map<String, Metric> metrics = new TreeMap<>();
        // For type "x", the prefix is "stages.index.x." and the excluded prefix is
        // "stages.index.x.stage.".
        final String prefix = MetricRegistry.name("stages", "index", type) + ".";
        // per-stage-instance metrics live below the "stage" segment and are left out
        final String negativePrefix = MetricRegistry.name("stages", "index", type, "stage") + ".";
        for (Map.Entry<String, Metric> entry : registry.getMetrics().entrySet()) {
            // With type "x", "stages.index.x.docs" is kept, "stages.index.x.stage.s1.docs" is
            // dropped, and "stages.index.xy.docs" is dropped because the prefix ends with a dot.
            if (entry.getKey().startsWith(prefix) && !entry.getKey().startsWith(negativePrefix)) {
                metrics.put(entry.getKey(), entry.getValue());
            }
        }
        return metrics;
    }

    @Override
    @POST
    @Path("instances/{id}/{collection}/test")
    @Consumes({
        "application/vnd.ixsadex-document;qs=0.9", "application/json",
        "application/*", "text/*"
    })
    @Produces({
        "application/vnd.ixsadex-document;qs=0.9",
        "application/json"
    })
    public List<PipelineDocument> testStage(@PathParam("id") String id,
                                            @PathParam("collection") String collectionId,
                                            List<PipelineDocument> docs) throws RESTError, IOException {
        // The stage config is read from the store handed to the superclass; an unknown id fails
        // here, before Camel or the collection is touched.
        final ItemReadStore.ItemAndVersion<StageConfig> stageConfig = store.getItem(id);
        if (!stageConfig.isPresent()) {
            throw new RESTError(
                    ClientResponse.Status.NOT_FOUND, PipelineErrors.UnknownStage, "Stage '" + id + "' does not exist"
            );
        }

        // When TypeUtils.castable gives absent for what Camel returns, the config is reported as
        // having no stage, also with 404, and the config appears in the message.
        final Optional<AbstractStage> stage = TypeUtils.castable(camel.getStage(stageConfig.get()));
        if (!stage.isPresent()) {
            throw new RESTError(
                    ClientResponse.Status.NOT_FOUND, PipelineErrors.UnknownStage,
                    "No stage found matching config '" + stageConfig + "'"
            );
        }

        // The collection is only checked for existence, after the stage has been resolved; only
        // its id is passed on to the stage.
        final Optional<Collection> collection = collectionComponent.getCollection(collectionId);
        if (!collection.isPresent()) {
            throw new RESTError(
                    ClientResponse.Status.NOT_FOUND, Errors.General, "Unknown collection " + collectionId
            );
        }

        try {
            // A new collector for each request gathers the output of every sendToStage call, so
            // the response holds what the stage emitted for the whole batch.
            PipelineDocumentCollector collector = new PipelineDocumentCollector();
            for (PipelineDocument doc : docs) {
                // Each document is sent separately, with the default callback and a single-entry
                // map that sets only the collection property.
                camel.sendToStage(stage.get(), stageConfig.get(), doc,
                        IndexCamelPipeline.DEFAULT_CALLBACK,
                        Collections.singletonMap(PipelineContext.COLLECTION_PROPERTY, collectionId),
                        collector);
            }
            return collector.getDocuments();
        } catch (Exception e) {
            throw new RESTError(
                    Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e
            );
        }
    }
}
