/*
 * Bounded, thread-safe log of history events, oldest first. Once it holds
 * HistoryConstants.HISTORY_LENGTH events, each new event pushes out the oldest. Every access holds
 * the instance lock, and readers get a snapshot copy rather than the live list.
 */
package com.ixsadex.apollojj.common.models;

import com.ixsadex.apollojj.common.HistoryConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class History implements Iterable<HistoryEvent> {

  /**
   * Guarded by this object's monitor; every method but the constructor touches it only under the
   * lock.
   */
  private List<HistoryEvent> events = new LinkedList<>();

  public History() {}

  @JsonCreator
  public History(@JsonProperty("events") List<HistoryEvent> events) {
    this();
    // A null list from JSON leaves the history empty.
    if (events != null) this.events.addAll(events);
  }

  public synchronized void addEvent(HistoryEvent event) {
    // At capacity the head is removed first, so the size never grows past the limit through this
    // method.
    if (events.size() >= HistoryConstants.HISTORY_LENGTH) {
      events.remove(0);
    }
    events.add(event);
  }

  /**
   * A read-only copy, taken under the lock, so it can be read while events are added.
   */
  public synchronized List<HistoryEvent> getEvents() {
    return Collections.unmodifiableList(new ArrayList<>(events));
  }

  public synchronized void clear() {
    events.clear();
  }

  public synchronized int size() {
    return events.size();
  }

  @Override
  public Iterator<HistoryEvent> iterator() {
    // Iterates over a snapshot, so concurrent addEvent calls cannot break the loop, and removal
    // through the iterator is not supported.
    return getEvents().iterator();
  }
  
}
