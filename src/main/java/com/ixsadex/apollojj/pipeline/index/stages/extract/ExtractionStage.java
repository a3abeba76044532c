/*
 * Base for stages that extract entities from field values according to rules. For each field name
 * of the document, each rule and each source pattern of that rule that matches the whole name, it
 * calls the subclass hook once per value of that field, passing a working document that the hook
 * may add to and must return. After all loops the working document's fields replace the
 * original's, and the working document is returned.
 */
package com.ixsadex.apollojj.pipeline.index.stages.extract;

import com.ixsadex.apollojj.common.pipeline.PipelineDocument;
import com.ixsadex.apollojj.common.pipeline.PipelineField;
import com.ixsadex.apollojj.pipeline.PipelineContext;
import com.ixsadex.apollojj.pipeline.StageCallback;
import com.ixsadex.apollojj.pipeline.index.SimpleIndexStage;
import com.ixsadex.apollojj.pipeline.index.config.extract.ExtractionRule;
import com.ixsadex.apollojj.pipeline.index.config.extract.ExtractionStageConfig;

import java.util.regex.Pattern;

public abstract class ExtractionStage<R extends ExtractionRule, SC extends ExtractionStageConfig<R>> extends SimpleIndexStage<SC> {
  protected abstract PipelineDocument processForEachField(final PipelineDocument tempDocument, final PipelineField field, final String fieldName, final R rule);

  @Override
  public PipelineDocument process(PipelineContext context, SC config, PipelineDocument document, StageCallback<PipelineDocument> callback) {
    // Subclass results are added to tempDocument while the loops keep reading names and values
    // from document.
    PipelineDocument tempDocument = new PipelineDocument(document);

    for (String name : document.getFieldNames()) {
      for (R rule : config.getRules()) {
        for (String src : rule.source) {
          // Pattern.matches must match the whole name: "body.*" matches "body_t" but not
          // "my_body". If two source patterns of one rule match the same name, that field's values
          // are processed twice.
          if (Pattern.matches(src, name)) {
            for (PipelineField field : document.getFields(name)) {
              tempDocument = processForEachField(tempDocument, field, name, rule);
            }
          }
        }
      }
    }

    // Copies the results back so the caller's document carries them as well as the returned one.
    document.setFields(tempDocument.getFields());
    return tempDocument;
  }
 }
