/*
 * Ties the inherited default-pipeline registration to index startup. Subclasses pass the index
 * stores and mapper up through the constructor. The WhenReady-annotated init, which takes the
 * index stage-config and pipeline stores, then calls the inherited no-argument init.
 */
package com.ixsadex.apollojj.pipeline.index;

import com.ixsadex.apollojj.pipeline.AbstractDefaultPipelineRegistrar;
import com.ixsadex.apollojj.pipeline.PipelineStore;
import com.ixsadex.apollojj.pipeline.StageConfigStore;
import com.ixsadex.apollojj.startup.WhenReady;

import org.codehaus.jackson.map.ObjectMapper;

public abstract class AbstractIndexPipelineRegistrar extends AbstractDefaultPipelineRegistrar {

  public AbstractIndexPipelineRegistrar(PipelineStore pipelineStore, StageConfigStore stageStore,
      ObjectMapper mapper) {
    super(pipelineStore, stageStore, mapper);
  }

  @SuppressWarnings({"unchecked"})
  @WhenReady
  public void init(IndexStageConfigStore stageConfigStore, IndexPipelineStore pipelineStore) {
    init();
  }
}
