package com.ixsadex.apollojj.pipeline.index.stages.transform;

import com.ixsadex.apollojj.common.pipeline.PipelineDocument;
import com.ixsadex.apollojj.common.pipeline.PipelineField;
import com.ixsadex.apollojj.pipeline.PipelineContext;
import com.ixsadex.apollojj.pipeline.StageCallback;
import com.ixsadex.apollojj.pipeline.index.SimpleIndexStage;
import com.ixsadex.apollojj.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollojj.pipeline.stages.Stage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Field mapping stage allows you to keep, set, add, delete, copy or move fields.
 * The old name can be a wildcard regex and the new name can be a capture group.
 */
@Stage
public class FieldMappingStage extends SimpleIndexStage<FieldMappingConfig> {

  private static final Logger LOG = LoggerFactory.getLogger(FieldMappingStage.class);

  /**
   * Rules are applied in order to a copy, and that copy is returned.
   */
  @Override
  public PipelineDocument process(PipelineContext context, FieldMappingConfig config
          , PipelineDocument document
          , StageCallback<PipelineDocument> callback)
  {
    // Names touched by any rule; the unmapped rule below skips these.
    Set<String> mappedFields = new HashSet<>();
    PipelineDocument tempDocument = new PipelineDocument(document);
    for (FieldMappingConfig.CompiledFieldMappingRule rule : config.getCompiledMappings()) {
      // Non-regex KEEP, SET and ADD act on the literal source name and skip the name scan. Every
      // other operation falls through to matching.
      if (!rule.regexSource) {
        //deal with type modifications up front if this is not a regex
        switch (rule.op) {
          case KEEP: {
            //We don't do anything when we keep, but we make sure we do not handle this field later
            mappedFields.add(rule.source);
            continue;
          }
          case SET: {
            //we set either one field or all fields
            tempDocument.setField(rule.source,rule.target,"creator","field-mapping");
            mappedFields.add(rule.source);
            continue;
          }
          case ADD: {
            //we add either one field or all fields
            tempDocument.addField(rule.source, rule.target, "creator","field-mapping");
            mappedFields.add(rule.source);
            continue;
          }
          default:
            break;
        }
      }
      //Deal with update operations and regex source mappings
      List<String> names = new ArrayList<>(tempDocument.getFieldNames());
      //We sort so that captured groups can be applied in order
      Collections.sort(names);
      // note: we work on a copy of the field names to avoid concurrent modifications
      // in the loop
      for (String name : names) {
        if (rule.matches(name)) {
          mappedFields.add(name);
          modify(name,rule,tempDocument);
        }
      }
    }
    if (config.getCompiledUnmapped()!=null) {
      //We sort if we have regex to match so captured groups can be applied in order
      List<String> names = new ArrayList<>(document.getFieldNames());
      FieldMappingConfig.CompiledFieldMappingRule rule = config.getCompiledUnmapped();
      Collections.sort(names);
      // note: we work on a copy of the field names to avoid concurrent modifications
      // in the loop
      for (String name : names) {
        if (mappedFields.contains(name)) continue;
        modify(name,rule,tempDocument);
      }
    }
    return tempDocument;
  }

  private void modify(String name, FieldMappingConfig.CompiledFieldMappingRule rule, PipelineDocument doc) {
    // The target is resolved per name, so a capture group in the rule can differ for each matched
    // field.
    String target = rule.getResolvedTarget(name);
    //For copy and move, a target equal to the name means there is nothing to do
    switch (rule.op) {
      case SET: {
        // SET and ADD use the rule's target as the value, not the resolved target name.
        doc.setField(name,rule.target,"creator","field-mapping");
        break;
      }
      case ADD : {
        doc.addField(name,rule.target,"creator","field-mapping");
        break;
      }
      case COPY :
        if (!name.equals(target)) {
          // Copy keeps value, metadata and annotations, and leaves the source field in place.
          List<PipelineField> pipelineFields = doc.getFields(name);
          for (PipelineField oldField : pipelineFields) {
            PipelineField newField = new PipelineField(target, oldField.getValue(), oldField.getMetadata()
                    , oldField.getAnnotations());
            doc.addField(newField);
          }
        }
        break;
      case MOVE:
        if (!name.equals(target)) {
          List<PipelineField> pipelineFields = doc.getFields(name);
          for (PipelineField oldField : pipelineFields) {
            //We don't have to create a new pipeline field and can just move the object
            oldField.setName(target);
            doc.addField(oldField);
          }
          doc.removeFields(name);
        }
        break;
      case DELETE :
        doc.removeFields(name);
        break;
      default:
        break;
    }
  }

  @Override
  public Class<FieldMappingConfig> getStageConfigClass() {
    return FieldMappingConfig.class;
  }
}
