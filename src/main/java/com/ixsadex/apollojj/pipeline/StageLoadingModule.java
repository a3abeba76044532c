/*
 * Guice module that scans packages for classes carrying the stages Stage annotation. It binds each
 * one assignable to the subclass's base stage type into a Guice multibinder set of that type.
 * Subclasses choose the base type and may change the package list.
 */
package com.ixsadex.apollojj.pipeline;

import com.google.inject.Binder;
import com.google.inject.Module;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.Multibinder;
import com.netflix.governator.lifecycle.ClasspathScanner;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class StageLoadingModule implements Module {
  private final Logger log = LoggerFactory.getLogger(getClass());

  @Override
  public void configure(Binder binder) {
    Collection<Class<? extends Annotation>> annotations = new ArrayList<>();
    annotations.add(com.ixsadex.apollojj.pipeline.stages.Stage.class);
    ClasspathScanner scanner = new ClasspathScanner(getPackagesToScanFor(), annotations);
    Set<Class<?>> stages = scanner.getClasses();
    log.info("Found stages: " + stages);
    for (Class<?> stageClass : stages) {
      // Annotated classes of any other type are skipped here, so each module binds only its own
      // base type.
      if (getBaseStageClass().getRawType().isAssignableFrom(stageClass)) {
        // Guice merges repeated newSetBinder calls for the same type on one binder into a single
        // set.
        Multibinder<?> mb = Multibinder.newSetBinder(binder, getBaseStageClass());
        // The raw cast is needed because the class is only known as Class<?>; eager singletons are
        // built when the injector is created.
        mb.addBinding().to((Class)stageClass).asEagerSingleton();
      }
    }
  }

  protected abstract TypeLiteral<? extends Stage> getBaseStageClass();

  /**
   * The default scans everything under com.ixsadex. Subclasses may override this to narrow the
   * scan.
   */
  protected Collection<String> getPackagesToScanFor() {
    Collection<String> packages = new ArrayList<>();
    packages.add("com.ixsadex");
    return packages;
  }
}
