/*
 * Drops field values that appear in an exclusion list read from a resource. Each rule names a
 * field and a list location. The list is loaded through ResourceLoader on first use and cached per
 * rule. process then builds a copy of the document that keeps every value no applicable rule's
 * list contains.
 */
package com.ixsadex.apollojj.pipeline.index.stages.filter;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.inject.Inject;
import com.ixsadex.apollojj.common.pipeline.PipelineDocument;
import com.ixsadex.apollojj.common.pipeline.PipelineField;
import com.ixsadex.apollojj.pipeline.PipelineContext;
import com.ixsadex.apollojj.pipeline.StageCallback;
import com.ixsadex.apollojj.pipeline.index.SimpleIndexStage;
import com.ixsadex.apollojj.pipeline.index.config.filter.ExclusionListFilterConfig;
import com.ixsadex.apollojj.pipeline.index.stages.extract.ResourceLoader;
import com.ixsadex.apollojj.pipeline.stages.Stage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;

@Stage
public class ExclusionListFilterStage extends SimpleIndexStage<ExclusionListFilterConfig> {

  private final ResourceLoader loader;

  @Inject
  public ExclusionListFilterStage(ResourceLoader loader) {
    this.loader = loader;
  }

  /**
   * The cache is unbounded and keyed by the rule object, so each list is read once per distinct
   * rule for the stage's lifetime.
   */
  private final LoadingCache<ExclusionListFilterConfig.ExclusionFilterRule, Set<String>> exclusionFilterCache
      = CacheBuilder.newBuilder()
      .build(new CacheLoader<ExclusionListFilterConfig.ExclusionFilterRule, Set<String>>() {
        @Override
        public Set<String> load(ExclusionListFilterConfig.ExclusionFilterRule key) throws Exception {
          return loadExcludesList(key);
        }
      });

  @Override
  public PipelineDocument process(PipelineContext context, ExclusionListFilterConfig config, PipelineDocument document, StageCallback<PipelineDocument> callback) {
    PipelineDocument tempDocument = new PipelineDocument();
    tempDocument.setId(document.getId());
    tempDocument.setMetadata(document.getMetadata());
    tempDocument.addCommands(document.getCommands());

    for (String name : document.getFieldNames()) {
      for (PipelineField field : document.getFields(name)) {
        boolean removeField = false;
        for (ExclusionListFilterConfig.ExclusionFilterRule rule : config.getFilters()) {
          // Field names match the rule case-insensitively, so a rule for "Org" also applies to a
          // field named "org".
          if (rule.getEntityField().equalsIgnoreCase(name)) {
            Set<String> excludes;
            try {
              excludes = exclusionFilterCache.get(rule);
            } catch (ExecutionException e) {
              // A list that cannot be read fails the whole document instead of letting values
              // through unfiltered.
              throw new RuntimeException(e);
            }
            // The set is scanned rather than queried with contains so that case-insensitive
            // matching works: with list entry "acme", a value "ACME" is removed only when the rule
            // is not case-sensitive. Null values are never removed.
            for (String exclude : excludes) {
              if (field.getValue() != null
                  && (rule.getCaseSensitive() && exclude.equals(field.getValue())
                  || !rule.getCaseSensitive() && exclude.equalsIgnoreCase((String) field.getValue()))) {
                removeField = true;
                break; //field will be skipped
              }
            }
          }
        }
        // A value is kept only when no rule matched; later rules still run after a hit but cannot
        // clear the flag.
        if (!removeField) {
          tempDocument.addField(field);
        }
      }
    }
    return tempDocument;
  }

  @Override
  public Class<ExclusionListFilterConfig> getStageConfigClass() {
    return ExclusionListFilterConfig.class;
  }

  private Set<String> loadExcludesList(ExclusionListFilterConfig.ExclusionFilterRule rule) throws IOException {
    Set<String> excludes = new HashSet<>();
    InputStream is = loader.get(rule.getLocation());
    BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
    String line;
    // Each raw line becomes one entry without trimming, so trailing spaces must match exactly.
    // Duplicates collapse, and an empty file excludes nothing.
    while ((line = br.readLine()) != null) {
      excludes.add(line);
    }
    br.close();
    is.close();
    return excludes;
  }
}
