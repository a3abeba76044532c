/*
 * Records, for a debug run, which stages documents passed through and what entered each one. Input
 * reports and errors both go through one private method, which keeps copies of input documents per
 * stage id and appends a StageAndDocs entry each time the stage id changes. After the run, finish
 * must be called with the final output documents. It fills each entry's docs with the inputs of
 * the entry after it, and the last entry's docs with the final documents. getCollectedOutput works
 * only after that.
 */
package com.ixsadex.apollojj.pipeline.index;

import com.ixsadex.apollojj.client.resources.IndexPipelineClientResource.StageAndDocs;
import com.ixsadex.apollojj.common.pipeline.PipelineDocument;
import com.ixsadex.apollojj.pipeline.PipelineContext;
import com.ixsadex.apollojj.pipeline.Stage;
import com.ixsadex.apollojj.pipeline.StageCallback;
import com.ixsadex.apollojj.pipeline.StageConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebugCollectingStageCallback implements StageCallback<PipelineDocument> {
  private static final Logger LOG = LoggerFactory.getLogger(DebugCollectingStageCallback.class);
  private final List<StageAndDocs> collected = new ArrayList<>();
  /**
   * Copies of the documents that entered each stage, keyed by the stage id, or by type::index when
   * the stage config has no id.
   */
  private final Map<String, List<PipelineDocument>> inputDocs = new HashMap<>();
  /**
   * Set by the first finish call; later calls return at once, so outputs are never appended twice.
   */
  private final AtomicBoolean finished = new AtomicBoolean(false);

  public List<StageAndDocs> getCollectedOutput() {
    if (!finished.get())
      throw new IllegalStateException("Need to call 'finish' with the final output documents first");

    return collected;
  }

  public void finish(Collection<PipelineDocument> docsOut) {
    if (!finished.compareAndSet(false, true))
      return;

    if (collected.size() > 0) {
      // A stage's output is taken to be the next stage's input. With entries A, B, C, A gets
      // copies of B's inputs and B gets C's; the last entry is filled below.
      for (int i = 0; i < collected.size() - 1; i++) {
        StageAndDocs current = collected.get(i);
        StageAndDocs next = collected.get(i + 1);
        List<PipelineDocument> outputDocs = inputDocs.get(next.stageId);
        if (outputDocs != null) {
          for (PipelineDocument doc : outputDocs) {
            current.docs.add(new PipelineDocument(doc));
          }
        }
      }

      // and add the final docs out
      collected.get(collected.size() - 1).docs.addAll(docsOut);
    }
  }

  @Override
  public void report(PipelineDocument message, String status, Stage stage,
      PipelineContext context, StageConfig stageConfig) {
    // Only "input" reports are recorded here, with no exception; onError records the error.
    if (status.equals("input")) {
      onErrorOrComplete(message, stage, context, stageConfig, null);
    }

    // TODO: can subscribe to more status updates and store them
    LOG.debug("PipelineDocument " + message.getId() + " got status '" + status + "' in "
        + stageConfig.getType() + " Stage " + stageConfig.getId());
  }

  @Override
  public void onComplete(PipelineDocument message, Stage stage, PipelineContext context,
      StageConfig stageConfig) {}

  @Override
  public void onError(PipelineDocument message, Stage stage, PipelineContext context,
      StageConfig stageConfig, Exception e) throws Exception {
    onErrorOrComplete(message, stage, context, stageConfig, e);
  }

  private void onErrorOrComplete(PipelineDocument message, Stage stage, PipelineContext context,
      StageConfig stageConfig, Throwable e) {
    // The stage index supplies the fallback id. A stage config with no id, type T, at index 2 gets
    // T::2.
    int idx = context.getProperty(PipelineContext.STAGE_INDEX, Integer.class);
    String type = stageConfig.getType();
    String currentId = stageConfig.getId().or(type + "::" + idx);

    List<PipelineDocument> docs = inputDocs.get(currentId);
    if (docs == null) {
      docs = new ArrayList<>();
      inputDocs.put(currentId, docs);
    }

    // save the input doc to this stage; a failing document was saved when it came in
    if (e == null) {
      docs.add(new PipelineDocument(message));
    }

    StageAndDocs last;
    if (collected.size() == 0) {
      last = new StageAndDocs();
      last.stageId = currentId;
      last.context = Collections.unmodifiableMap(context.getProperties());
      last.stageType = stageConfig.getType();
      collected.add(last);
    } else {
      last = collected.get(collected.size() - 1);
      // A new entry starts only when the id differs from the last entry's. Consecutive documents
      // through one stage share an entry, while a stage reached again after another stage gets a
      // second entry.
      if (!last.stageId.equals(currentId)) {
        last = new StageAndDocs();
        last.stageId = currentId;
        last.context = Collections.unmodifiableMap(context.getProperties());
        last.stageType = stageConfig.getType();
        collected.add(last);
      }

    }
    // The error message lands on the stage's current entry; a later error on the same entry
    // replaces it.
    if (e != null) {
      last.error = e.getMessage();
    }
  }
}
