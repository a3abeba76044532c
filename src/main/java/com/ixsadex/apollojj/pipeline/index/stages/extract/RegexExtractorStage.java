package com.ixsadex.apollojj.pipeline.index.stages.extract;

import com.ixsadex.apollojj.common.pipeline.Annotation;
import com.ixsadex.apollojj.common.pipeline.PipelineDocument;
import com.ixsadex.apollojj.common.pipeline.PipelineField;
import com.ixsadex.apollojj.pipeline.index.config.extract.RegexExtractionConfig;
import com.ixsadex.apollojj.pipeline.index.config.extract.RegexExtractionRule;
import com.ixsadex.apollojj.pipeline.stages.Stage;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

@Stage
public class RegexExtractorStage extends ExtractionStage<RegexExtractionRule, RegexExtractionConfig> {

  /**
   * Every match in the field's value adds the configured group's text as a new value of the target
   * field. A null value adds nothing. A non-String value fails the cast.
   */
  @Override
  protected PipelineDocument processForEachField(PipelineDocument tempDocument, PipelineField field, String fieldName, RegexExtractionRule rule) {
    if (field.getValue() != null) {
      Matcher matcher = rule.pattern.matcher((String) field.getValue());
      while (matcher.find()) {
        // A group that did not take part in the match adds neither a value nor an annotation.
        if (matcher.group(rule.group) == null) {
          continue;
        }
        List<Annotation> annotations = new ArrayList<>();
        // Offsets are positions within the source value, and the annotation goes on the source
        // field.
        if (rule.annotateAs != null) {
          field.addAnnotation(new Annotation(rule.annotateAs, matcher.start(rule.group), matcher.end(rule.group), null));
        }
        tempDocument.addField(rule.target, matcher.group(rule.group), annotations);
      }
    }
    return tempDocument;
  }

  @Override
  public Class<RegexExtractionConfig> getStageConfigClass() {
    return RegexExtractionConfig.class;
  }
}
