/*
 * Gathers documents written by a pipeline into a list in arrival order. getDocuments returns a
 * read-only view, which still reflects later writes.
 */
package com.ixsadex.apollojj.pipeline.index;

import com.ixsadex.apollojj.common.pipeline.PipelineDocument;
import com.ixsadex.apollojj.pipeline.PipelineCollector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PipelineDocumentCollector implements PipelineCollector<PipelineDocument> {
  private final List<PipelineDocument> docs = new ArrayList<>();

  @Override
  public void write(PipelineDocument message) {
    docs.add(message);
  }

  public List<PipelineDocument> getDocuments() {
    return Collections.unmodifiableList(docs);
  }
}
