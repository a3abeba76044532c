package com.ixsadex.apollojj.pipeline.index.stages.route;

import com.google.inject.Inject;
import com.ixsadex.apollojj.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.common.pipeline.PipelineDocument;
import com.ixsadex.apollojj.component.ClientComponent;
import com.ixsadex.apollojj.pipeline.PipelineContext;
import com.ixsadex.apollojj.pipeline.StageCallback;
import com.ixsadex.apollojj.pipeline.index.SimpleIndexStage;
import com.ixsadex.apollojj.pipeline.index.config.route.ApolloStageConfig;
import com.ixsadex.apollojj.pipeline.stages.Stage;
import com.ixsadex.apollojj.startup.WhenReady;

import java.util.Collections;

/**
 * Connection to another Apollo cluster or destination
 */

@Stage
public class ApolloStage extends SimpleIndexStage<ApolloStageConfig> {
    /**
     * Set by init once the client resource is ready. It stays null until then, and process throws
     * while it is null.
     */
    private IndexPipelineClientResource client;

    @Inject
    public ApolloStage(ClientComponent clientComponent) throws Exception {
        // Construction fails when no ClientComponent is injected. The component is only checked
        // here, never stored.
        if (clientComponent == null) {
            throw new Exception("ClientComponent not available");
        }
        // note that we don't need to keep references to the component: they are initialized
        // and maintained by Guice anyway; @WhenReady initialization below takes care of
        // getting the client resource.
    }

    /**
     * Stores the index pipeline client resource once it is available.
     * @param indexPipelineClientResource new client resource instance.
     */
    @WhenReady
    public void init(IndexPipelineClientResource indexPipelineClientResource) {
        this.client = indexPipelineClientResource;
    }

    @Override
    public PipelineDocument process(PipelineContext context, ApolloStageConfig config,
                                    PipelineDocument doc, StageCallback<PipelineDocument> callback)
            throws Exception {

        // The two values are resolved in opposite ways. A collection from the stage config
        // overrides the context value. For the pipeline, the context value wins and the config
        // only fills a gap. The collection may remain null.
        String ctxCollection = (String)context.getProperty(PipelineContext.COLLECTION_PROPERTY);
        String ctxPipeline = (String)context.getProperty("pipeline");
        if (config.getCollection() != null) {
            ctxCollection = config.getCollection();
        }
        if (ctxPipeline == null) {
            ctxPipeline = config.getPipeline();
        }
        // A pipeline is required; null here means neither the context nor the config supplied one.
        if (ctxPipeline == null) {
            throw new Exception("'pipeline' parameter missing in context and in stage config.");
        }
        Exception err = null;
        if (client != null) {
            try {
                // The document is sent alone, as a one-element list, to the resolved pipeline and
                // collection.
                client.index(ctxPipeline, ctxCollection, false, false, false,
                        Collections.singletonList(doc), null);
            } catch (Exception e) {
                err = e;
            } catch (RESTError er) {
                // RESTError is wrapped so that only an Exception is rethrown below.
                err = new Exception(er);
            }
            if (err != null) {
                throw err;
            } else {
                // XXX we reuse the passed doc... we could consume it and produce
                // a new one instead, maybe with fields from ctx.headers...
                return doc;
            }
        }
        // Reached only while init has not yet supplied the client resource.
        throw new IllegalStateException("Index pipeline resource is not yet available");
    }

    @Override
    public Class<ApolloStageConfig> getStageConfigClass() {
        return ApolloStageConfig.class;
    }
}
