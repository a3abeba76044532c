/*
 * Drops field values shorter than a configured minimum length for their field and copies the rest,
 * with id, metadata and commands, into a new document.
 */
package com.ixsadex.apollojj.pipeline.index.stages.filter;

import com.ixsadex.apollojj.common.pipeline.PipelineDocument;
import com.ixsadex.apollojj.common.pipeline.PipelineField;
import com.ixsadex.apollojj.pipeline.PipelineContext;
import com.ixsadex.apollojj.pipeline.StageCallback;
import com.ixsadex.apollojj.pipeline.index.SimpleIndexStage;
import com.ixsadex.apollojj.pipeline.index.config.filter.ShortLengthFilterConfig;
import com.ixsadex.apollojj.pipeline.stages.Stage;

@Stage
public class ShortLengthFilterStage extends SimpleIndexStage<ShortLengthFilterConfig> {

  @Override
  public PipelineDocument process(PipelineContext context, ShortLengthFilterConfig config, PipelineDocument document, StageCallback<PipelineDocument> callback){
    PipelineDocument tempDocument = new PipelineDocument();
    tempDocument.setId(document.getId());
    tempDocument.setMetadata(document.getMetadata());
    tempDocument.addCommands(document.getCommands());

    for (String name : document.getFieldNames()) {
      for (PipelineField field : document.getFields(name)) {
        boolean removeField = false;
        // Field names are matched to rules case-insensitively, and the first rule that triggers
        // ends the check.
        for (ShortLengthFilterConfig.ShortLengthFilterRule rule : config.getFilters()) {
          // The comparison is strict: with length 3, "ab" is removed and "abc" is kept, and an
          // empty string goes whenever the limit is at least 1. Null values always stay, and
          // String.length counts a character outside the basic plane as two.
          if (rule.getSourceField().equalsIgnoreCase(name)
              && field.getValue() != null
              && ((String) field.getValue()).length() < rule.getLength()) {
            removeField = true;
            break; //field will be skipped
          }
        }
        if (!removeField) {
          tempDocument.addField(field);
        }
      }
    }
    return tempDocument;
  }

  @Override
  public Class<ShortLengthFilterConfig> getStageConfigClass() {
    return ShortLengthFilterConfig.class;
  }

}
