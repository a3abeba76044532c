/*
 * Queues added Solr documents in memory, each with the caller's logging context, and sends them to
 * a wrapped SolrServer in batches. add flushes at once when the queued count reaches
 * maxBufferSize, and a Flusher task on a shared scheduler flushes once maxFlushInterval has passed
 * since the last flush. flush is synchronized, so adds, timed flushes and shutdown never send
 * overlapping batches. Other requests go straight to the delegate.
 */
package com.ixsadex.apollojj.component;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.util.NamedList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class BufferingSolrServer extends SolrServer {
  private static final long serialVersionUID = -5916193552596868782L;

  private static final Logger log = LoggerFactory.getLogger(BufferingSolrServer.class);
  protected final SolrServer delegate;
  protected final int maxBufferSize;
  protected final long maxFlushInterval;
  /**
   * Used for every batch; the commitWithinMs given to add is not passed on.
   */
  protected final int commitWithin;

  private final Queue<Doc> buffer;
  private final transient AtomicInteger bufferSize;
  private Meter addMeter;
  private volatile long lastFlush;
  private final ScheduledFuture<?> scheduledFuture;
  /**
   * Static, so every instance shares three daemon threads, which never keep the JVM from exiting.
   */
  protected static final transient ScheduledExecutorService flushExecutor = Executors.newScheduledThreadPool(3,
          new ThreadFactoryBuilder().setNameFormat("solr-flush-%d").setDaemon(true).build());

  public BufferingSolrServer(SolrServer delegate, int maxBufferSize, long maxFlushIntervalMillis) {
    this(delegate, maxBufferSize, maxFlushIntervalMillis, -1, null);
  }
  
  public BufferingSolrServer(SolrServer delegate, int maxBufferSize, long maxFlushIntervalMillis, int commitWithin, MetricRegistry metricRegistry) {
    this.delegate = delegate;
    this.maxBufferSize = maxBufferSize;
    this.maxFlushInterval = maxFlushIntervalMillis;
    this.commitWithin = commitWithin;
    this.buffer = new ConcurrentLinkedQueue<>();
    this.bufferSize = new AtomicInteger(0);
    // Checks every 100 ms at most, or more often for shorter intervals: 5000 gives checks every
    // 100 ms, 40 every 40 ms. The value must be positive, as scheduleAtFixedRate rejects a zero or
    // negative period.
    long flushCheckInterval = Math.min(100, maxFlushIntervalMillis);
    this.scheduledFuture = flushExecutor.scheduleAtFixedRate(new Flusher(), flushCheckInterval, flushCheckInterval, TimeUnit.MILLISECONDS);
    if (metricRegistry != null) {
      addMeter = metricRegistry.meter(MetricRegistry.name(BufferingSolrServer.class, "add"));
    }
  }

  public synchronized int flush() {
    lastFlush = System.currentTimeMillis();
    if (buffer.isEmpty()) {
      return 0;
    }
    int size = bufferSize.get();
    List<SolrInputDocument> copy = new ArrayList<>(size);
    Map oldMDC = MDC.getCopyOfContextMap();
    Map mdc = new HashMap();
    // Removes at most the counted number of documents, stopping early if the queue runs dry or the
    // counter reaches zero; documents added meanwhile wait for the next flush.
    for (int i = 0; i < size; i++) {
      try {
        Doc d = buffer.remove();
        copy.add(d.solrInputDocument);
        if (d.mdc != null) {
          mdc.putAll(d.mdc);
        }
      }
      catch (NoSuchElementException e) {
        break;
      }
      int newSize = bufferSize.decrementAndGet();
      if (newSize <= 0) break;
    }
    // The merged context, where on a shared key the last document's value wins, is in place while
    // the delegate indexes; afterwards the caller's context is restored or cleared.
    MDC.setContextMap(mdc);
    try {
      if (addMeter != null) {
        addMeter.mark(copy.size());
      }
      // A failed add is logged and not retried; the documents are already off the queue and the
      // returned count still includes them.
      delegate.add(copy, this.commitWithin);
    }
    catch (Exception e) {
      //TODO should we catch,log and continue?
      log.error("Could not index documents!", e);
    }
    log.trace("Flushed {} documents", copy.size());
    if (oldMDC == null)
      MDC.clear();
    else
      MDC.setContextMap(oldMDC);
    return copy.size();
  }

  private Collection<Doc> wrap(Collection<SolrInputDocument> docs) {
    List<Doc> newDocs = new ArrayList<>(docs.size());
    Map mdcContext = MDC.getCopyOfContextMap();
    for (SolrInputDocument doc : docs) {
      newDocs.add(new Doc(doc, mdcContext));
    }
    return newDocs;
  }

  @Override
  public void shutdown() {
    // Stops the timed task before the last flush, so queued documents are sent once; the shared
    // executor stays up for other instances.
    this.scheduledFuture.cancel(true);
    flush();
  }

  @Override
  public UpdateResponse add(SolrInputDocument doc, int commitWithinMs) throws SolrServerException, IOException {
    return add(Collections.singleton(doc), commitWithinMs);
  }

  @Override
  public UpdateResponse add(Collection<SolrInputDocument> docs) throws SolrServerException, IOException {
    return add(docs, -1);
  }

  @Override
  public UpdateResponse add(Collection<SolrInputDocument> docs, int commitWithinMs) throws SolrServerException, IOException {
    // The response carries only the elapsed time of queueing, not any result from Solr; null docs
    // return at once.
    UpdateResponse updateResponse = new UpdateResponse();
    long start = System.currentTimeMillis();
    if (docs == null) {
      updateResponse.setElapsedTime(System.currentTimeMillis() - start);
      return updateResponse;
    }
    buffer.addAll(wrap(docs));
    int size = bufferSize.addAndGet(docs.size());
    log.trace("Scheduled {} documents to be added", docs.size());
    log.trace("Current buffer size is {}", size);
    // Example: with maxBufferSize 100 and 98 queued, adding 5 makes 103 and flushes all 103 in
    // this call.
    if (size >= maxBufferSize) {
      flush();
    }
    updateResponse.setElapsedTime(System.currentTimeMillis() - start);
    return updateResponse;
  }

  @Override
  public NamedList<Object> request(SolrRequest solrRequest) throws SolrServerException, IOException {
    return delegate.request(solrRequest);
  }

  class Flusher implements Runnable {

    @Override
    public void run() {
      // Example: with maxFlushInterval 1000, a check 1001 ms after the last flush flushes.
      // Exceptions are caught so one failure does not end the fixed-rate schedule.
      if ((System.currentTimeMillis() - lastFlush) > maxFlushInterval) {
        try {
          flush();
        } catch(Exception e) {
          log.warn("Exception flushing the buffer: " + e);
        }
      }
    }
  }

  private class Doc {
    final SolrInputDocument solrInputDocument;
    final Map mdc;

    private Doc(SolrInputDocument solrInputDocument, Map mdc) {
      this.solrInputDocument = solrInputDocument;
      this.mdc = mdc;
    }
  }
}
