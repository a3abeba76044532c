/*
 * Tells the base loading module how to find index stages. It names IndexStage as the base class to
 * look for, and reads the packages to scan from a configuration property, falling back to the base
 * module's packages when the property is absent.
 */
package com.ixsadex.apollojj.pipeline.index;

import com.google.inject.TypeLiteral;
import com.ixsadex.apollojj.common.util.TypeUtils;
import com.ixsadex.apollojj.pipeline.Stage;
import com.ixsadex.apollojj.pipeline.StageConfig;
import com.ixsadex.apollojj.pipeline.StageLoadingModule;
import com.netflix.config.ConfigurationManager;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.ArrayList;
import java.util.Collection;

@AutoBindSingleton
public class IndexStageLoadingModule extends StageLoadingModule {
  @Override
  protected TypeLiteral<? extends Stage> getBaseStageClass() {
    // An anonymous TypeLiteral subclass keeps the generic type that erasure would otherwise drop.
    return new TypeLiteral<IndexStage<? extends StageConfig>>() {};
  }

  @Override
  protected Collection<String> getPackagesToScanFor() {
    return TypeUtils.toStringCollection(ConfigurationManager.getConfigInstance().getList(
        "com.ixsadex.apollojj.pipeline.index.stages.packages", new ArrayList<>(
            super.getPackagesToScanFor())));
  }
}
