/*
 * Combines reading messages as an iterator with writing them as a collector.
 */
package com.ixsadex.apollojj.pipeline;

import java.util.Iterator;

public interface PipelineExchange<T> extends Iterator<T>, PipelineCollector<T> {}
