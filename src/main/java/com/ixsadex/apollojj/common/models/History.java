package com.ixsadex.apollojj.common.models;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class History implements Iterable<HistoryEvent> {

  private List<HistoryEvent> events = new LinkedList<>();

  public History() {}

  @JsonCreator
  public History(@JsonProperty("events") List<HistoryEvent> events) {
    this();
    this.events.addAll(events);
  }

  /**
   * Keeps at most 50 events: when full, the oldest is dropped before appending, so the 51st add
   * removes the first.
   */
  public synchronized void addEvent(HistoryEvent event) {
    if (events.size() >= 50) {
      events.remove(0);
    }
    events.add(event);
  }

  /**
   * A read-only view, not a copy, so it reflects events added later.
   */
  public List<HistoryEvent> getEvents() {
    return Collections.unmodifiableList(events);
  }

  public synchronized void clear() {
    events.clear();
  }

  public int size() {
    return events.size();
  }

  @Override
  public Iterator<HistoryEvent> iterator() {
    return events.iterator();
  }
  
}
