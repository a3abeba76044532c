/*
 * Holds the messages passing through a pipeline: an inbound queue read through the iterator
 * methods and an outbound queue filled by write. A stage drains inbound while writing its results
 * to outbound. finish then moves those results back into inbound, so the next stage iterates over
 * the previous stage's output. The exchange also carries the callback, the global metric registry,
 * the current stage config and a pipeline context.
 */
package com.ixsadex.apollojj.pipeline;

import com.codahale.metrics.MetricRegistry;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class AbstractPipelineExchange<T> implements PipelineExchange<T>,Iterator<T>,PipelineCollector<T> {

    private final Queue<T> inbound = new LinkedBlockingQueue<>();
    private final Queue<T> outbound = new LinkedBlockingQueue<>();
    private final StageCallback<T> callback;
    private final MetricRegistry globalMetricRegistry;
    private StageConfig stageConfig;
    private PipelineContext context = new PipelineContext();

    public AbstractPipelineExchange(StageCallback<T> callback, MetricRegistry globalMetricRegistry) {
        this.callback = callback;
        this.globalMetricRegistry = globalMetricRegistry;
    }

    public AbstractPipelineExchange(StageCallback<T> callback, MetricRegistry globalMetricRegistry, T... entities) {
        this(callback,globalMetricRegistry);
        for (T entity : entities) {
            inbound.add(entity);
        }
    }

    public StageCallback<T> getCallback() {
        return callback;
    }

    public MetricRegistry getMetrics() {
        return globalMetricRegistry;
    }

    /**
     * Called once a stage has finished reading; any message still left in inbound stays ahead of
     * the newly written ones.
     */
    public void finish() {
        inbound.addAll(outbound);
        outbound.clear();
    }

    public boolean hasNext() {
        return !inbound.isEmpty();
    }

    /**
     * poll yields null on an empty inbound queue rather than throwing.
     */
    public T next() {
        return inbound.poll();
    }

    public void remove() {
        // Removes the head of inbound, which is an unread message, not the one last returned by
        // next; Queue.remove throws NoSuchElementException when inbound is empty.
        inbound.remove();
    }

    public PipelineContext getContext() {
        return context;
    }

    public void setContext(PipelineContext context) {
        this.context = context;
    }

    @Override
    public void write(T message) {
        outbound.add(message);
    }

    public StageConfig getStageConfig() {
        return stageConfig;
    }

    public void setStageConfig(StageConfig stageConfig) {
        this.stageConfig = stageConfig;
    }

}
