/*
 * Keeps a registry of stages, keyed by the stage type string and by config class, and turns each
 * Pipeline into Camel routes inside a private DefaultCamelContext. registerPipeline resolves every
 * stage config, dereferencing StageRefs through the config cache. For each stage it adds a
 * processor that records the config and index on the exchange, followed by the stage itself or an
 * escape to an external endpoint. Pipelines are addressed by a route id and a direct endpoint
 * derived from the pipeline type and id. sendToPipeline pushes an exchange through that endpoint
 * and returns the result. init and close start and stop the context.
 */
package com.ixsadex.apollojj.pipeline;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Optional;
import com.ixsadex.apollojj.component.ItemReadStore;
import com.ixsadex.apollojj.pipeline.index.config.route.CamelEscapeRouteConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.Processor;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.Route;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.model.RouteDefinition;
import org.apache.camel.spi.DataFormat;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCamelPipeline<M, E extends AbstractPipelineExchange<M>, S extends AbstractStage<M, E, ? extends StageConfig>> implements StageRegistry<S> {

  private final static Logger LOG = LoggerFactory.getLogger(AbstractCamelPipeline.class);
  public static final String PIPELINE_CONTEXT_PROPERTY = "context";
  public static final String REQUEST_PARAMS_PROPERTY = "requestParams";
  private static final String RETURN_ROUTE_INFIX = "-return-";

  /**
   * The producer template is created from this same context at construction, so sendToPipeline
   * always sends into routes registered here.
   */
  private final CamelContext context = new DefaultCamelContext(new ConcurrentRegistry());
  private final ProducerTemplate producerTemplate = context.createProducerTemplate();
  private final MetricRegistry globalMetricRegistry;
  private final ObjectMapper objectMapper;
  private final Class<E> exchangeClass;

  /**
   * registerStage fills all three maps together. A later stage with the same type string or config
   * class replaces the earlier entry.
   */
  final Map<String, Class<? extends AbstractStage>> typeToStageMap;
  final Map<Class<? extends StageConfig>, S> stageConfigToStageMap;
  final Map<String, Class<? extends StageConfig>> typeToStageConfigMap;
  private final ItemReadStore<StageConfig> stageConfigCache;


  public AbstractCamelPipeline(ObjectMapper objectMapper, Set<S> stages, Class<E> exchangeClass, MetricRegistry globalMetricRegistry, ItemReadStore<StageConfig> stageConfigCache) {
    this.exchangeClass = exchangeClass;
    this.globalMetricRegistry = globalMetricRegistry;
    this.stageConfigCache = stageConfigCache;
    this.objectMapper = objectMapper;

    typeToStageMap = new HashMap<>(stages.size());
    typeToStageConfigMap = new HashMap<>(stages.size());
    stageConfigToStageMap = new HashMap<>(stages.size());

    for (S stage : stages) {
      this.registerStage(stage);
    }

    LOG.info("Got stages: " + stages + " of types \n" + typeToStageConfigMap + " \n" + typeToStageMap);
  }

  private String getStageType(S stage) {
    return StageConfig.getType(stage.getStageConfigClass());
  }

  public void init() throws Exception {
    context.start();
  }

  public void close() throws Exception {
    context.stop();
  }

  public CamelContext getContext() {
    return context;
  }

  @Override
  public void registerStage(S stage) {
    // The type string comes from StageConfig.getType applied to the stage's config class, not from
    // the stage object.
    String t = getStageType(stage);
    typeToStageMap.put(t, stage.getClass());
    typeToStageConfigMap.put(t, stage.getStageConfigClass());
    stageConfigToStageMap.put(stage.getStageConfigClass(), stage);
  }

  @Override
  public Optional<S> getStage(StageConfig stageConfig) {
    // The lookup uses the config's exact runtime class, so an instance of a subclass of a
    // registered config class finds no stage.
    return Optional.fromNullable(stageConfigToStageMap.get(stageConfig.getClass()));
  }

  /**
   * The RouteBuilder's configure runs inside addRoutes, so StageRefs are dereferenced and stages
   * looked up at registration time. An unknown stage makes this method throw, and later edits to a
   * stored stage config reach the route only after another registration.
   */
  public void registerPipeline(final Pipeline pipeline) throws Exception {
    final String routeId = getRouteIdForPipeline(pipeline);
    RouteBuilder builder = new RouteBuilder() {
      @Override
      public void configure() throws Exception {
        RouteDefinition def = from(getEndpointUriForPipeline(pipeline));

        def.routeId(routeId);

        if (pipeline.getStages().size() == 0) {
          // even if there are no stages, add a no-op processor to the route
          def.process(NoOpProcessor.INSTANCE);
        } else {
          int idx = 0;
          for (final StageConfig initialStageConfig : pipeline.getStages()) {
            // The index counts every stage, escape stages included, so it matches the position in
            // pipeline.getStages(). It is copied into a final variable for the anonymous
            // processor.
            final int stageIdx = idx++;
            final StageConfig stageConfig;
            if (initialStageConfig instanceof StageRef) {
              stageConfig = dereference((StageRef) initialStageConfig);
            } else {
              stageConfig = initialStageConfig;
            }

            Optional<S> stage = getStage(stageConfig);
            if (!stage.isPresent()) {
              throw new UnknownStageException("AbstractStage with id '" + stageConfig.getId() + "' does not exist in registry");
            }

            // save the stage config and its index on the incoming exchange
            def.process(new Processor() {
              @Override
              public void process(Exchange exchange) throws Exception {
                // get the implementation specific version of the exchange
                E ourExchange = exchange.getIn().getBody(exchangeClass);

                // record the current stage config on the exchange, make it easier to reference later in the
                // pipeline
                ourExchange.setStageConfig(stageConfig);
                ourExchange.getContext().setProperty(PipelineContext.STAGE_INDEX, stageIdx);
              }
            });

            // escape stages route the pipeline exchange itself to another camel endpoint instead of a
            // stage processor, so the stages after the return uri get it back
            if (stageConfig instanceof CamelEscapeRouteConfig) {
              CamelEscapeRouteConfig config = (CamelEscapeRouteConfig) stageConfig;
              if (config.getEscapeUri() != null) {
                def.to(config.getEscapeUri());
              }
              if (config.getReturnUri() != null) {
                // if we have a return uri, keep going; its route has an id of its own, so a refresh
                // replaces it and a removal finds it
                def = from(config.getReturnUri());
                // For stages [a, escape, b] in pipeline "p1" of type "index", "b" ends up on a
                // second route with id "route-index-p1-return-1", consuming from the return URI.
                def.routeId(routeId + RETURN_ROUTE_INFIX + stageIdx);
              }
            } else {
              //noinspection unchecked
              def.process(stage.get());
            }
          }
        }
      }
    };

    LOG.info("Adding new route {}", routeId);
    getContext().addRoutes(builder);
  }

  /**
   * Performs registerPipeline, but only if the route for the pipeline is not registered yet.
   *
   * @param pipeline the pipeline to register
   */
  public synchronized void ensurePipeline(Pipeline pipeline) {
    String routeId = getRouteIdForPipeline(pipeline);
    if (context.getRoute(routeId) == null) {
      try {
        registerPipeline(pipeline);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }

  public void pausePipeline(Pipeline pipeline) throws Exception {
    context.suspendRoute(getRouteIdForPipeline(pipeline));
  }

  public void resumePipeline(Pipeline pipeline) throws Exception {
    context.resumeRoute(getRouteIdForPipeline(pipeline));
  }

  /**
   * Removes the main route, then every return route carrying its id plus "-return-" as a prefix.
   * Because of the infix, pipeline "1" does not match routes of pipeline "10". The route list is
   * copied because removing routes changes the context's list during the loop.
   */
  public void removePipeline(Pipeline pipeline) throws Exception {
    context.stopRoute(getRouteIdForPipeline(pipeline));
    context.removeRoute(getRouteIdForPipeline(pipeline));
    for (Route route : new ArrayList<>(context.getRoutes())) {
      if (route.getId().startsWith(getRouteIdForPipeline(pipeline) + RETURN_ROUTE_INFIX)) {
        context.stopRoute(route.getId());
        context.removeRoute(route.getId());
      }
    }

  }

  /**
   * Runs the same registration again, with the same route ids computed from the pipeline.
   */
  public void refreshPipeline(Pipeline pipeline) throws Exception {
    registerPipeline(pipeline);
  }

  /**
   * Sends an exchange to a pipeline
   * @param pipeline the pipeline to send to
   * @param ourExchange the exchange to send
   * @param requestParams request parameters set as an exchange property
   * @return the exchange that came out of the pipeline
   */
  public E sendToPipeline(Pipeline pipeline, final E ourExchange, final Map<String, Object> requestParams) throws Exception {
    ourExchange.finish();

    String uri = getEndpointUriForPipeline(pipeline);
    // InOut makes producerTemplate.send return the exchange after the route has run. The request
    // params become an exchange property, and the caller's exchange object becomes the body. A
    // failed exchange rethrows its own exception.
    Exchange exchange = producerTemplate.send(uri, ExchangePattern.InOut, new Processor() {

      @Override
      public void process(Exchange exchange) throws Exception {
        exchange.setProperty(REQUEST_PARAMS_PROPERTY, requestParams);
        exchange.getIn().setBody(ourExchange, exchangeClass);
      }
    });

    if (exchange.isFailed()) {
      throw exchange.getException();
    }
    return exchange.getIn().getBody(exchangeClass);
  }

  /**
   * Calls the stage directly, without Camel, inside a fresh PipelineContext holding only the
   * request params.
   */
  public <SC extends StageConfig> void sendToStage(Stage<M, ?, SC> stage, SC stageConfig, M message, StageCallback<M> callback, Map<String, Object> requestParams, PipelineCollector<M> collector) throws Exception {
    PipelineContext context = new PipelineContext();
    context.setProperties(requestParams);
    stage.process(message, context, stageConfig, collector, callback);
  }

  public String getEndpointUriForPipeline(Pipeline pipeline) {
    return "direct://" + getRouteIdForPipeline(pipeline) + "?block=true&timeout=30000";
  }

  public String getRouteIdForPipeline(Pipeline pipeline) {
    // pipeline.id is a Guava Optional, so a pipeline without an id fails here.
    return "route-" + getPipelineType() + "-" + pipeline.id.get();
  }

  public Class<? extends StageConfig> getStageConfigForType(String type) {
    return typeToStageConfigMap.get(type);
  }

  public Collection<String> getStageTypes() {
    return this.typeToStageMap.keySet();
  }

  public abstract String getPipelineType();

  public abstract DataFormat getDataFormat();

  public static class UnknownStageException extends Exception {
    public UnknownStageException(String s) {
      super(s);
    }
  }
  /**
   * Loads the stored config named by the ref and overlays the ref's stage params on it. The ref
   * can force skip to true but can never clear a stored skip. For a stored config with skip false
   * and a ref with skip true, the result is a copy with skip true.
   */
  public StageConfig dereference(StageRef stageRef) throws UnknownStageException {
    ItemReadStore.ItemAndVersion<StageConfig> newStageConfig = stageConfigCache.getItem(stageRef.getId().get());
    if (!newStageConfig.isPresent()) {
      throw new UnknownStageException("Stage with id " + stageRef.getId() + " was not found");
    }
    StageConfig sc = newStageConfig.get();
    if (!stageRef.getStageParams().isEmpty()) {
      try {
        sc = addOrReplaceProperties(sc, stageRef.getStageParams());
      } catch (IOException e) {
        throw new IllegalArgumentException("Could not add stage params to stageConfig: " + e.getMessage(), e);
      }
    }
    if (stageRef.getSkip() && !sc.getSkip()) {
      try {
        sc = addOrReplaceProperties(sc, Collections.<String, Object>singletonMap("skip", stageRef.getSkip()));
      } catch (IOException e) {
        throw new IllegalArgumentException("Could not add stage params to stageConfig: " + e.getMessage(), e);
      }
    }
    return sc;
  }

  /**
   * Round-trips through a JSON tree, so a new StageConfig comes back. putAll replaces whole
   * top-level keys and does not merge nested objects. Stored {"a":1,"b":{"x":1}} plus
   * {"b":{"y":2}} yields {"a":1,"b":{"y":2}}.
   */
  public StageConfig addOrReplaceProperties(StageConfig stageConfig, Map<String, Object> properties) throws IOException {
    ObjectNode original = objectMapper.valueToTree(stageConfig);
    JsonNode newNode = objectMapper.valueToTree(properties);
    original.putAll((ObjectNode)newNode);
    return objectMapper.readValue(original, StageConfig.class);
  }

}
