/*
 * Counts each completed or failed message in the global registry by stage id, stage type and
 * collection. It also moves the counts a stage left in the context's registry into the global one.
 * Reports are only logged at debug level. Errors are counted and then rethrown wrapped in a new
 * Exception, which ends AbstractStage's loop.
 */
package com.ixsadex.apollojj.pipeline;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pretty simplistic callback that does nothing but count the resulting docs from the given stage
 */
public class CountingStageCallback<T> implements StageCallback<T> {

    private static final Logger LOG = LoggerFactory.getLogger(CountingStageCallback.class);

    protected final MetricRegistry registry;

    public CountingStageCallback(MetricRegistry registry) {
        this.registry = registry;
    }

    @Override
    public void report(T message, String status, Stage stage, PipelineContext context, StageConfig stageConfig) {
        LOG.debug("Stage " + getId(stageConfig) + " reported status: " + status);
    }

    @Override
    public void onComplete(T message, Stage stage, PipelineContext context, StageConfig stageConfig) {
        // For id s1, type solr and collection docs this bumps stage.id.s1, stage.type.solr and
        // stage.id.s1.collection.docs.
        registry.counter("stage.id." + getId(stageConfig)).inc();
        registry.counter("stage.type." + stageConfig.getType()).inc();
        // A context without a collection property is counted under the collection name MISSING.
        String collection = context.getProperty(PipelineContext.COLLECTION_PROPERTY, "MISSING", String.class);
        registry.counter("stage.id." + getId(stageConfig) + ".collection." + collection).inc();
        moveContextCounters(context);
    }

    @Override
    public void onError(T message, Stage stage, PipelineContext context, StageConfig stageConfig, Exception e)
            throws Exception {
        // Same naming as onComplete with an errors or error suffix, e.g. stage.id.s1.errors and
        // stage.id.s1.collection.docs.error.
        registry.counter("stage.id." + getId(stageConfig) + ".errors").inc();
        registry.counter("stage.type." + stageConfig.getType() + ".errors").inc();
        String collection = context.getProperty(PipelineContext.COLLECTION_PROPERTY, "MISSING", String.class);
        registry.counter("stage.id." + getId(stageConfig) + ".collection." + collection + ".error").inc();
        moveContextCounters(context);

        // bubble it up
        throw new Exception(e);
    }

    /**
     * Moves each context counter's count into the global one, so a later stage adds only what was
     * counted since.
     */
    private void moveContextCounters(PipelineContext context) {
        for (Map.Entry<String, Counter> entry : context.getMetrics().getCounters().entrySet()) {
            long count = entry.getValue().getCount();
            // Decrementing by the amount just read brings the context counter back to zero;
            // anything added between the read and the decrement stays for the next move.
            registry.counter(entry.getKey()).inc(count);
            entry.getValue().dec(count);
        }
    }

    /**
     * Uses "anonymous" when the config has no id, so every counter name has an id segment.
     */
    private String getId(StageConfig stageConfig) {
        // ideally, stages are supposed to have ids, but not required
        if (stageConfig.getId().isPresent()) {
            return stageConfig.getId().get();
        } else {
            return "anonymous";
        }
    }
}
