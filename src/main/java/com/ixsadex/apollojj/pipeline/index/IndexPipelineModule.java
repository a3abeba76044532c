/*
 * A Guice module that makes BlobStoreResourceLoader the implementation injected wherever a
 * ResourceLoader is requested.
 */
package com.ixsadex.apollojj.pipeline.index;

import com.google.inject.AbstractModule;
import com.ixsadex.apollojj.pipeline.index.stages.extract.BlobStoreResourceLoader;
import com.ixsadex.apollojj.pipeline.index.stages.extract.ResourceLoader;
import com.netflix.governator.annotations.AutoBindSingleton;

@AutoBindSingleton
public class IndexPipelineModule extends AbstractModule {

  @Override
  protected void configure() {
    // By default, bind ResourceLoaders to read from blobStore
    bind(ResourceLoader.class).to(BlobStoreResourceLoader.class);
  }
}
