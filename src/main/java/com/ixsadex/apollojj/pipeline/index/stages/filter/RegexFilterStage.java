/*
 * Removes field values that fully match a configured regular expression for their field and copies
 * everything else into a new document.
 */
package com.ixsadex.apollojj.pipeline.index.stages.filter;

import com.ixsadex.apollojj.common.pipeline.PipelineDocument;
import com.ixsadex.apollojj.common.pipeline.PipelineField;
import com.ixsadex.apollojj.pipeline.PipelineContext;
import com.ixsadex.apollojj.pipeline.StageCallback;
import com.ixsadex.apollojj.pipeline.index.SimpleIndexStage;
import com.ixsadex.apollojj.pipeline.index.config.filter.RegexFilterConfig;
import com.ixsadex.apollojj.pipeline.stages.Stage;

import java.util.regex.Matcher;

@Stage
public class RegexFilterStage extends SimpleIndexStage<RegexFilterConfig> {

  @Override
  public PipelineDocument process(PipelineContext context, RegexFilterConfig config, PipelineDocument document, StageCallback<PipelineDocument> callback) {
    // The output copies id, metadata and commands, and keeps surviving values in their original field
    // order.
    PipelineDocument tempDocument = new PipelineDocument();
    tempDocument.setId(document.getId());
    tempDocument.setMetadata(document.getMetadata());
    tempDocument.addCommands(document.getCommands());

    for (String name : document.getFieldNames()) {
      for (PipelineField field : document.getFields(name)) {
        boolean removeField = false;
        // Rules are tried in configured order and the first full match stops the search; the order
        // does not change which values are removed.
        for (RegexFilterConfig.RegexFilterRule rule : config.getFilters()) {
          // The rule's field name is compared case-insensitively, and null values are never
          // tested, so they always survive.
          if (rule.getSourceField().equalsIgnoreCase(name) && field.getValue() != null) {
            Matcher matcher = rule.getPattern().matcher((String) field.getValue());
            // matches() needs the whole value to match: the pattern \d+ removes "123" but keeps
            // "a123", so wrap a pattern in .* for a substring test.
            if (matcher.matches()) {
              removeField = true;
              break; //field will be skipped
            }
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
  public Class<RegexFilterConfig> getStageConfigClass() {
    return RegexFilterConfig.class;
  }

}
