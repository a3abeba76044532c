/*
 * Turns stage callbacks for one process into counters and history events. onComplete, onError and
 * report bump MetricRegistry counters under "pipeline." when stage or config is null and under
 * "stage.<type>::<id>.status." otherwise. Errors also become HistoryEvents, and onComplete and
 * onError add the context's counters under "context.". getPipelineStats parses these names back
 * into per-stage groups, ordered by the list given to setDeclaredPipelineStages.
 */
package com.ixsadex.apollojj.pipeline;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollojj.common.error.Errors;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.common.models.History;
import com.ixsadex.apollojj.common.models.HistoryEvent;
import com.ixsadex.apollojj.common.pipeline.PipelineDocument;
import com.sun.jersey.api.client.ClientResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link StageCallback} that builds a {@link History} with
 * errors and counters. Counters are prefixed with stage id and stage type.
 *
 */
public class StructuredStatusCallback implements StageCallback<PipelineDocument> {
  
  // LOG
  private static final Logger LOG = LoggerFactory.getLogger(StructuredStatusCallback.class);
  /**
   * Counters that a caller-supplied registry already holds are also read by getPipelineStats and
   * grouped by their name prefix like the ones added here.
   */
  private MetricRegistry registry;
  private History history;
  private String processId;
  /**
   * Entries have the form type::id, matching the middle of stage counter names; they only set the
   * order and content of the "stages" list in getPipelineStats.
   */
  private List<String> pipelineStages = new LinkedList<>();
  
  public StructuredStatusCallback(String processId) {
    this(processId, null);
  }

  public StructuredStatusCallback(String processId, MetricRegistry registry) {
    this.processId = processId;
    // A private registry is made when none is passed, so such instances don't share counters.
    if (registry == null) this.registry = new MetricRegistry();
    else this.registry = registry;
    history = new History();
  }

  
  public void setDeclaredPipelineStages(List<String> pipelineStages) {
    // Copies into its own list; a null argument just clears the declared stages.
    this.pipelineStages.clear();
    if (pipelineStages != null) this.pipelineStages.addAll(pipelineStages);
  }
  
  public List<String> getDeclaredPipelineStages() {
    return Collections.unmodifiableList(pipelineStages);
  }

  @Override
  public void onComplete(PipelineDocument doc, Stage stage, PipelineContext ctx, StageConfig stageConfig) {
    if (stage == null || stageConfig == null) {
      // whole pipeline success
      registry.counter("pipeline.complete").inc();
    } else {
      // For example, type "parse" and id "p1" give the counter "stage.parse::p1.status.processed".
      registry.counter("stage." + stageConfig.getType() + "::" + getId(stage, stageConfig) + ".status.processed").inc();
    }
    // add the context's counters 
    for (Map.Entry<String, Counter> entry : ctx.getMetrics().getCounters().entrySet()) {
      // Each call adds the context counters' current totals onto the "context." counters, so these
      // totals grow with every call.
      registry.counter("context." + entry.getKey()).inc(entry.getValue().getCount());
    }
  }

  @Override
  public void onError(PipelineDocument doc, Stage stage, PipelineContext ctx, StageConfig stageConfig, Exception t) throws Exception {
    if (stage == null || stageConfig == null) {
      // whole pipeline error
      addEvent("pipeline", "error", t, "docId", doc.getId());
      registry.counter("pipeline.errors").inc();
    } else {
      registry.counter("stage." + stageConfig.getType() + "::" + getId(stage, stageConfig) + ".status.errors").inc();
      // The event type reuses the type::id part of the counter name.
      addEvent(stageConfig.getType() + "::" + getId(stage, stageConfig), "error", t, "docId", doc.getId());
    }
    // add the context's counters 
    for (Map.Entry<String, Counter> entry : ctx.getMetrics().getCounters().entrySet()) {
      registry.counter("context." + entry.getKey()).inc(entry.getValue().getCount());
    }
  }

  @Override
  public void report(PipelineDocument doc, String status, Stage stage, PipelineContext ctx, StageConfig stageConfig) {
    if (stage == null || stageConfig == null) {
      // whole pipeline status
      registry.counter("pipeline." + status).inc();
    } else {
      registry.counter("stage." + stageConfig.getType() + "::" + getId(stage, stageConfig) + ".status." + status).inc();
    }
  }

  /**
   * Details are alternating key/value pairs with keys turned into strings: ("docId", "d1") gives
   * {docId=d1}. An odd count throws ArrayIndexOutOfBoundsException at the last key; none or null
   * leaves the event without details.
   */
  public void addEvent(String type, String status, Throwable t, Object... details) {
    HashMap<String, Object> detailsMap = null;
    if (details != null && details.length > 0) {
      detailsMap = new HashMap<>();
      for (int i = 0; i < details.length; i+= 2) {
        detailsMap.put(String.valueOf(details[i]), details[i + 1]);
      }
    }
    addEvent(type, status, detailsMap, t);
  }
  
  public void addEvent(String type, String status, Map<String, Object> details, Throwable t) {
    HistoryEvent e = new HistoryEvent(new Date(), null, processId, type, status, details, null);
    if (t != null) {
      // A RESTError is kept as it is; any other throwable is wrapped as an internal server error
      // with the general error code.
      if (t instanceof RESTError) {
        e.error = (RESTError)t;
      } else {
        e.error = new RESTError(ClientResponse.Status.INTERNAL_SERVER_ERROR, Errors.General, t);
      }
    }
    history.addEvent(e);
  }
  
  /**
   * Returns the instance's {@link MetricRegistry}.
   *
   * @return the instance's {@link MetricRegistry}
   */
  public MetricRegistry getRegistry() {
    return registry;
  }
  
  public History getHistory() {
    return history;
  }
  
  /**
   * Returns the counters grouped per stage, along with the history events.
   *
   * @return a map with the "stats" and "events" entries
   */
  public Map<String, Object> getPipelineStats() {
    Map<String, Counter> c = registry.getCounters();
    Map<String, Object> stats = new LinkedHashMap<>();
    if (c != null) {
      LinkedHashMap<String, Map<String, Object>> perId = new LinkedHashMap<>();
      // The registry returns counters in a map sorted by name, so groups and keys appear in name
      // order.
      List<String> names = new ArrayList<>(c.keySet());
      for (String name : names) {
        String id = null;
        String key = null;
        if (name.startsWith("stage.")) {
          int idx = name.indexOf(".status.");
          // For "stage.parse::p1.status.errors" the id is "stage.parse::p1" and the key "errors",
          // since idx + 8 skips the eight characters of ".status.".
          if (idx != -1) {
            id = name.substring(0, idx);
            key = name.substring(idx + 8);
          }
          else {
            // Stage counters without a status part go into one "stage" group with the "stage."
            // prefix removed.
            id = "stage";
            key = name.substring(6);
          }
        } else if (name.startsWith("pipeline.")) {
          id = "pipeline";
          key = name.substring(9);
        } else if (name.startsWith("context.")) {
          id = "context";
          key = name.substring(8);
        } else {
          id = "other";
          key = name;
        }
        Map<String, Object> vals = perId.get(id);
        if (vals == null) {
          vals = new LinkedHashMap<String, Object>();
          perId.put(id, vals);
        }
        Counter counter = c.get(name);
        vals.put(key, counter.getCount());
      }
      List<Map<String, Object>> ordered = new ArrayList<>();
      for (String ps : pipelineStages) {
        // Removing declared stages from perId leaves only undeclared stages and the other groups
        // for "other"; a declared stage with no counters still gets an entry, just without
        // "counters".
        Map<String, Object> v = perId.remove("stage." + ps);
        LinkedHashMap<String, Object> st = new LinkedHashMap<>();
        st.put("stage", ps);
        if (v != null) {
          st.put("counters", v);
        }
        ordered.add(st);
      }
      stats.put("stages", ordered);
      stats.put("other", perId);
    }
    LinkedHashMap<String, Object> res = new LinkedHashMap<>();
    res.put("stats", stats);
    res.put("events", history.getEvents());
    return res;
  }
  
  /**
   * Uses the config id when present; otherwise "anonymous@" plus the hex hash code, for example
   * hash 255 gives "anonymous@ff".
   */
  static public String getId(Stage stage, StageConfig stageConfig) {
    if (stageConfig.getId().isPresent()) {
      return stageConfig.getId().get();
    } else {
      // no id: derive one from the identity of the stage or its config
      if (stage != null) {
        return "anonymous@" + Integer.toHexString(stage.hashCode());
      } else {
        // use stage config
        return "anonymous@" + Integer.toHexString(stageConfig.hashCode());
      }
    }
  }
}
