/*
 * Provides the index flavour of the Camel-based pipeline. It hands the injected index stages,
 * global metrics and index stage-config store to the shared base, serializes PipelineDocuments
 * with Jackson, and reports its type as index. Initialization waits for a WhenReady hook that
 * calls the base init. close carries PreDestroy so that the container shuts the base down.
 */
package com.ixsadex.apollojj.pipeline.index;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollojj.common.pipeline.PipelineDocument;
import com.ixsadex.apollojj.pipeline.AbstractCamelPipeline;
import com.ixsadex.apollojj.pipeline.JacksonCamelDataFormat;
import com.ixsadex.apollojj.pipeline.PipelineContext;
import com.ixsadex.apollojj.pipeline.Stage;
import com.ixsadex.apollojj.pipeline.StageCallback;
import com.ixsadex.apollojj.pipeline.StageConfig;
import com.ixsadex.apollojj.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Set;

import javax.annotation.PreDestroy;

import org.apache.camel.spi.DataFormat;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoBindSingleton
public class IndexCamelPipeline extends AbstractCamelPipeline<PipelineDocument, IndexPipelineExchange, IndexStage<? extends StageConfig>> {
  private static final Logger LOG = LoggerFactory.getLogger(IndexCamelPipeline.class);
  /**
   * A fallback callback. It only logs reports and completions, but on error it logs and then
   * rethrows, so the failure reaches whoever called onError.
   */
  public static final StageCallback<PipelineDocument> DEFAULT_CALLBACK = new StageCallback<PipelineDocument>() {
    @Override
    public void report(PipelineDocument message, String status, Stage stage, PipelineContext context, StageConfig stageConfig) {
      LOG.debug("Stage " + stage + " reported: " + message);
    }

    @Override
    public void onComplete(PipelineDocument message, Stage stage, PipelineContext context, StageConfig stageConfig) {
      LOG.debug("Stage " + stage + " completed");
    }

    @Override
    public void onError(PipelineDocument message, Stage stage, PipelineContext context, StageConfig stageConfig, Exception e) throws Exception {
      LOG.error("Stage " + stage + " had an error", e);
      throw e;
    }
  };

  /**
   * IndexStage.getPipelineType returns this same constant, so stages and this pipeline report one
   * type string.
   */
  public static final String INDEX_PIPELINE_TYPE = "index";
  private final DataFormat dataFormat;

  @Inject
  public IndexCamelPipeline(Set<IndexStage<? extends StageConfig>> stages, MetricRegistry globalMetricRegistry, IndexStageConfigStore stageConfigStore, ObjectMapper mapper) {
    super(mapper, stages, IndexPipelineExchange.class, globalMetricRegistry, stageConfigStore);
    // Built once here and returned by getDataFormat. It converts to and from PipelineDocument
    // using the injected mapper.
    this.dataFormat = new JacksonCamelDataFormat(mapper, PipelineDocument.class);
  }

  @WhenReady
  public void whenPipelineIsReady(IndexStageConfigStore stageConfigStore) throws Exception {
    super.init();
  }

  @Override
  public String getPipelineType() {
    return INDEX_PIPELINE_TYPE;
  }

  @Override
  public DataFormat getDataFormat() {
    return dataFormat;
  }

  @PreDestroy
  @Override
  public void close() throws Exception {
    super.close();
  }
}
