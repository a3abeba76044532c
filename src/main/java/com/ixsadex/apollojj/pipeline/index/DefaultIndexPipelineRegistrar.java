/*
 * Defines the built-in index pipelines and hands them to the inherited registration logic. The
 * constructor builds four pipelines. The first is a default pipeline with one default Solr index
 * stage config. The second is a signals-ingest pipeline that formats, remaps fields and then
 * indexes. The last two are aggregation pipelines that reuse the signals Solr stage.
 * stageConfigsToRegister returns an empty list, so stage configs appear only inside the pipelines.
 */
package com.ixsadex.apollojj.pipeline.index;

import com.google.inject.Inject;
import com.ixsadex.apollojj.pipeline.Pipeline;
import com.ixsadex.apollojj.pipeline.StageConfig;
import com.ixsadex.apollojj.pipeline.index.config.route.SolrIndexStageConfig;
import com.ixsadex.apollojj.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollojj.pipeline.index.config.transform.SignalFormatterConfig;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;

@AutoBindSingleton
public class DefaultIndexPipelineRegistrar extends AbstractIndexPipelineRegistrar {
  /**
   * A single instance with id solr-signals, shared by the signals-ingest pipeline and both
   * aggregation pipelines.
   */
  public static final SolrIndexStageConfig SIGNALS_SOLR_STAGE = new SolrIndexStageConfig("solr-signals", true, null, null, true);
  /**
   * Renames signal fields to suffixed, typed names such as type_s or count_i. Both flag and
   * params.flag target flag_s, and params.query is listed twice: copied to query_s and moved to
   * query_t. The final regex rule catches params fields not ending in _s, so params.page would
   * become params.page_s.
   */
  public static final FieldMappingConfig SIGNALS_INGEST_FIELD_MAPPING_STAGE = new FieldMappingConfig("mapping-signals", Arrays.asList(
      new FieldMappingConfig.FieldMappingRule("type", "type_s", FieldMappingConfig.Operation.MOVE),
      new FieldMappingConfig.FieldMappingRule("flag", "flag_s", FieldMappingConfig.Operation.MOVE),
      new FieldMappingConfig.FieldMappingRule("params.flag", "flag_s", FieldMappingConfig.Operation.MOVE),
      new FieldMappingConfig.FieldMappingRule("timestamp", "timestamp_dt", FieldMappingConfig.Operation.MOVE),
      new FieldMappingConfig.FieldMappingRule("params.count", "count_i", FieldMappingConfig.Operation.MOVE),
      new FieldMappingConfig.FieldMappingRule("params.weight", "weight_d", FieldMappingConfig.Operation.MOVE),
      new FieldMappingConfig.FieldMappingRule("params.query", "query_s", FieldMappingConfig.Operation.COPY),
      new FieldMappingConfig.FieldMappingRule("params.query", "query_t", FieldMappingConfig.Operation.MOVE),
      new FieldMappingConfig.FieldMappingRule("params.docId", "doc_id_s", FieldMappingConfig.Operation.MOVE),
      new FieldMappingConfig.FieldMappingRule("params.userId", "user_id_s", FieldMappingConfig.Operation.MOVE),
      new FieldMappingConfig.FieldMappingRule("params.sessionId", "session_id_s", FieldMappingConfig.Operation.MOVE),
      new FieldMappingConfig.FieldMappingRule("params.filterQueries", "filters_s", FieldMappingConfig.Operation.MOVE),
      // last-ditch effort
      new FieldMappingConfig.FieldMappingRule("/params\\.(.*(?<!_s))$/", "params.$1_s", FieldMappingConfig.Operation.MOVE)
  ), null);
  /**
   * The formatter stage with id ingest-signals, which is the first stage of the signals-ingest
   * pipeline.
   */
  public static final SignalFormatterConfig SIGNALS_INGEST_FORMATTER_STAGE = new SignalFormatterConfig("ingest-signals", true, null, "general");

  private final Pipeline signalsIngestPipeline;
  private final Pipeline aggrDefaultPipeline, aggrRollupPipeline, defaultPipeline;

  @Inject
  public DefaultIndexPipelineRegistrar(IndexPipelineStore pipelineStore, IndexStageConfigStore stageStore, ObjectMapper mapper) {
    super(pipelineStore, stageStore, mapper);

    // Holds one stage config obtained from unsafeNewDefaultStageConfig for the Solr index stage
    // config class.
    defaultPipeline = new Pipeline("default",
        Arrays.asList(
            unsafeNewDefaultStageConfig(SolrIndexStageConfig.class)
        ));

    // Listed in order: format, then map fields, then index into Solr.
    signalsIngestPipeline = new Pipeline("signals_ingest",
        Arrays.asList(
            SIGNALS_INGEST_FORMATTER_STAGE,
            SIGNALS_INGEST_FIELD_MAPPING_STAGE,
            SIGNALS_SOLR_STAGE
        ));

    aggrDefaultPipeline = new Pipeline("aggr_default",
        Arrays.asList(
            SIGNALS_SOLR_STAGE
        ));

    aggrRollupPipeline = new Pipeline("aggr_rollup",
        Arrays.asList(
            SIGNALS_SOLR_STAGE
        ));
  }


  @Override
  protected List<? extends StageConfig> stageConfigsToRegister() {
    return Collections.emptyList();
  }

  /**
   * The pipelines were built once in the constructor, so each call returns the same four instances
   * in this order.
   */
  @Override
  protected List<Pipeline> pipelinesToRegister() {
    return Arrays.asList(
        defaultPipeline,
        aggrDefaultPipeline,
        aggrRollupPipeline,
        signalsIngestPipeline
    );
  }
}
