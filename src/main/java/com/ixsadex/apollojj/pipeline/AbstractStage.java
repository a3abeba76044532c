/*
 * Runs one pipeline stage as a Camel processor. It takes the pipeline exchange out of the Camel
 * message body and, for each queued message, decides whether to skip the stage, pass the message
 * through, or process it. At the end it calls finish to hand the written output on. Each message
 * is timed, reported to the exchange's callback, and counted on ok or error meters named by
 * pipeline type, config type and stage id. An optional JavaScript condition per config gates
 * processing; subclasses may add script bindings.
 */
package com.ixsadex.apollojj.pipeline;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.ixsadex.apollojj.util.JavascriptEngineFactory;

import java.util.Collections;
import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractStage<M, E extends AbstractPipelineExchange<M>, SC extends StageConfig>
        implements Stage<M, E, SC>, Processor {
  private static final Logger logger = LoggerFactory.getLogger(AbstractStage.class);

  // technically of type E but we need a handle for dynamic invocation
  private final Class<E> exchangeClass;
  private volatile boolean initialized = false;

  protected AbstractStage(Class<E> exchangeClass) {
    this.exchangeClass = exchangeClass;
  }

  /**
   * Runs init at most once successfully; if init throws, initialized stays false and the next call
   * tries again.
   */
  public synchronized void doInit() throws Exception {
    if (initialized)
      return;
    init();
    initialized = true;
  }

  @Override
  @JsonIgnore
  public abstract String getPipelineType();

  @Override
  public void init() throws Exception {
    // subclasses can override
  }

  @Override
  public abstract Class<SC> getStageConfigClass();

  @Override
  public void process(Exchange exchange) throws Exception {
    E ourExchange = exchange.getIn().getBody(exchangeClass);
    // A null body result fails the whole Camel exchange before any message is read.
    if (ourExchange == null) {
      throw new Exception(
          "Did not find a " + exchangeClass + " message body in Camel PipelineExchange");
    }

    SC stageConfig = (SC) ourExchange.getStageConfig();
    MetricRegistry metricRegistry = ourExchange.getMetrics();
    // A skipped stage returns before finish, so inbound keeps its messages and the next stage sees
    // them unchanged; only the skip meters are marked.
    if (stageConfig.getSkip()) {
      markSkipMeterForStage(metricRegistry, stageConfig);
      return;
    }

    while (ourExchange.hasNext()) {
      M next = ourExchange.next();

      // Named below the pipeline type, like the meters, so the type's metrics list it. Example:
      // "stages.index.solr.anonymous.process".
      Timer.Context timer =
          metricRegistry.timer(MetricRegistry.name("stages", getPipelineType(), stageConfig.getType(),
              getId(stageConfig), "process")).time();
      try {

        ourExchange.getCallback().report(next, "input", this, ourExchange.getContext(),
            stageConfig);

        // A missing simulate flag counts as false. In simulation, stages marked WithSideEffects
        // are bypassed and the message is written unchanged instead of processed.
        boolean simulate =
            ourExchange.getContext().getProperty(PipelineContext.SIMULATE, false, Boolean.class);
        if (simulate && WithSideEffects.class.isAssignableFrom(this.getClass())) {
          ourExchange.getCallback().report(next, "skip-side-effects", this,
              ourExchange.getContext(), stageConfig);
          ourExchange.write(next);
        } else {

          // With no condition configured, the stage always processes the message.
          boolean conditionCheck = true;
          if (stageConfig.condition != null) {
            conditionCheck = runConditionalScript(stageConfig.condition, next,
                ourExchange.getContext());
          }

          if (conditionCheck) {
            // The exchange itself is the writer, so whatever the stage writes lands in outbound; a
            // message the stage does not write is not passed on.
            process(next, ourExchange.getContext(), stageConfig, ourExchange,
                ourExchange.getCallback());
            ourExchange.getCallback().onComplete(next, this, ourExchange.getContext(),
                stageConfig);
            markOkMeterForStage(metricRegistry, stageConfig);
          } else {
            ourExchange.getCallback().report(next, "condition-fail", this,
                ourExchange.getContext(), stageConfig);
            // if condition fails, then we just write the message as is and proceed
            ourExchange.write(next);
          }
        }
      } catch (Exception e) {
        // The failing message is not written. If the callback rethrows, as CountingStageCallback
        // does, the exception leaves process from here: the error meter is not marked and finish
        // is not called.
        ourExchange.getCallback().onError(next, this, ourExchange.getContext(), stageConfig, e);
        markErrorMeterForStage(metricRegistry, stageConfig);
      } finally {
        timer.close();
      }
    }

    // Moves every written message into inbound for the next stage to read.
    ourExchange.finish();
  }

  private boolean runConditionalScript(String script, M entity, PipelineContext context)
      throws Exception {
    logger.info("Running conditional script for stage " + this.getClass().getSimpleName());
    SimpleScriptContext ctx = new SimpleScriptContext();
    ctx.setAttribute("logger", logger, ScriptContext.ENGINE_SCOPE);
    ctx.setAttribute("context", context, ScriptContext.ENGINE_SCOPE);
    // Subclass entries are bound after logger and context, so a key with either name replaces
    // them.
    Map<String, Object> scriptConfig = getConditionalScriptContext(entity, context);
    for (Map.Entry<String, Object> entry : scriptConfig.entrySet()) {
      ctx.setAttribute(entry.getKey(), entry.getValue(), ScriptContext.ENGINE_SCOPE);
    }

    Object res;
    try {
      // The null and Boolean checks turn a non-boolean result into a clear error; those exceptions
      // are not ScriptExceptions, so they propagate without the wrapping below.
      res = JavascriptEngineFactory.get().eval(script, ctx);
      logger.info("Conditional script result: " + res);
      if (res == null) {
        throw new Exception("Result from conditional script for stage "
            + this.getClass().getSimpleName() + " is null when should be boolean");
      }
      if (!(res instanceof Boolean)) {
        throw new Exception("Result from conditional script for stage "
            + this.getClass().getSimpleName() + " is " + res.getClass().getSimpleName()
            + " when should be boolean");
      }
      return (Boolean) res;
    } catch (ScriptException e) {
      throw new Exception("Failed to run conditional script on stage "
          + this.getClass().getSimpleName(), e);
    }
  }

  /**
   * Extra per-message script bindings for subclasses to supply; the default adds none.
   */
  protected Map<String, Object> getConditionalScriptContext(M entity, PipelineContext context) {
    return Collections.emptyMap();
  }

  /**
   * Falls back to "anonymous" so metric names always have an id segment.
   */
  private String getId(SC stageConfig) {
    // ideally, stages are supposed to have ids, but not required
    if (stageConfig.getId().isPresent()) {
      return stageConfig.getId().get();
    } else {
      return "anonymous";
    }
  }

  /**
   * Marks one per-stage meter and one per-type meter; for example pipeline type index, config type
   * solr and id s1 give stages.index.solr.stage.s1.ok and stages.index.solr.ok.
   */
  private void markOkMeterForStage(MetricRegistry registry, SC stageConfig) {
    registry.meter(
        MetricRegistry.name("stages", getPipelineType(), stageConfig.getType(), "stage",
            getId(stageConfig), "ok")).mark();
    registry.meter(
        MetricRegistry.name("stages", getPipelineType(), stageConfig.getType(), "ok")).mark();
  }

  private void markSkipMeterForStage(MetricRegistry registry, SC stageConfig) {
    registry.meter(
        MetricRegistry.name("stages", getPipelineType(), stageConfig.getType(), "stage",
            getId(stageConfig), "skip")).mark();
    registry.meter(
        MetricRegistry.name("stages", getPipelineType(), stageConfig.getType(), "skip")).mark();
  }

  private void markErrorMeterForStage(MetricRegistry registry, SC stageConfig) {
    registry.meter(
        MetricRegistry.name("stages", getPipelineType(), stageConfig.getType(), "stage",
            getId(stageConfig), "error")).mark();
    registry.meter(
        MetricRegistry.name("stages", getPipelineType(), stageConfig.getType(), "error")).mark();
  }

}
