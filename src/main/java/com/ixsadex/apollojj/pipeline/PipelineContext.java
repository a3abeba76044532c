/*
 * Property bag and metric registry carried through a pipeline run, with optional parent chaining.
 * A child made by newScopedContext shares its parent's pipeline id and metric registry. Reads fall
 * back to the parent when a key is missing or null locally. Writes stay local unless
 * setSharedProperty is used. The typed getters only cast what was stored.
 */
package com.ixsadex.apollojj.pipeline;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Optional;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public class PipelineContext {
  public static final String COLLECTION_PROPERTY = "collection";
  public static final String HTTP_METHOD = "httpMethod";
  public static final String ASYNC = "async";
  public static final String REQUEST_HANDLER = "requestHandler";
  public static final String EXCLUDE_EXTENSIONS = "exclude_extensions";
  public static final String SIMULATE = "simulate";

  public static final String STAGE_INDEX = "stageIndex";

  public static final String REQUEST_PARAMS = "solrParams";
  public static final String RESPONSE_TRANSFORMER = "responseTransformer";

  private final Optional<String> pipelineId;
  private final Optional<PipelineContext> parentContext;
  private final Map<String, Object> properties = new HashMap<>();
  private final MetricRegistry metrics;

  /**
   * Each root context gets its own fresh MetricRegistry.
   */
  public PipelineContext() {
    this(null, null, new MetricRegistry());
  }

  public PipelineContext(String pipelineId) {
    this(pipelineId, null, new MetricRegistry());
  }

  private PipelineContext(String pipelineId, PipelineContext parent, MetricRegistry metrics) {
    this.pipelineId = Optional.fromNullable(pipelineId);
    this.parentContext = Optional.fromNullable(parent);
    this.metrics = metrics;
  }

  /**
   * The child shares this context's registry, so metrics recorded in any scope land in one
   * registry.
   */
  public PipelineContext newScopedContext() {
    return new PipelineContext(pipelineId.orNull(), this, metrics);
  }

  public MetricRegistry getMetrics() {
    return metrics;
  }

  public Optional<String> getPipelineId() {
    return pipelineId;
  }

  /**
   * Builds a merged copy from the root down; a child's value overrides its parent's for the same
   * key.
   */
  public Map<String, Object> getProperties() {
    Map<String, Object> props = new HashMap<>();
    if (parentContext.isPresent()) {
      props.putAll(parentContext.get().getProperties());
    }
    props.putAll(properties);

    return props;
  }

  /**
   * Checks only this context's own map, not its parents, unlike getProperty.
   */
  public boolean hasProperty(String key) {
    return properties.containsKey(key);
  }

  /**
   * A key stored locally with a null value also falls through to the parent.
   */
  public Object getProperty(String name) {
    Object value = properties.get(name);
    if (value == null && parentContext.isPresent()) {
      value = parentContext.get().getProperty(name);
    }
    return value;
  }

  /**
   * The default is used only when the lookup yields null; the cast is unchecked, so a wrong type
   * surfaces as a ClassCastException where the caller uses the value.
   */
  public <T> T getProperty(String name, T def) {
    Object val = getProperty(name);
    if (val == null) {
      return def;
    }
    return (T) val;
  }

  /**
   * clazz serves only to infer T; the stored value is not checked against it.
   */
  public <T> T getProperty(String name, Class<T> clazz) {
    return (T) getProperty(name);
  }

  public <T> T getProperty(String name, TypeReference<T> type) {
    return castFromTypeReference(getProperty(name), type);
  }

  /**
   * clazz only fixes T; the behaviour is that of getProperty(name, def).
   */
  public <T> T getProperty(String name, T def, Class<T> clazz) {
    return getProperty(name, def);
  }

  public <T> T getProperty(String name, T def, TypeReference<T> type) {
    return castFromTypeReference(getProperty(name, def), type);
  }

  /**
   * Checks the value against the raw class only, so for TypeReference<List<String>> any List
   * passes. A null value passes the cast unchanged.
   */
  protected <T> T castFromTypeReference(Object obj, TypeReference<T> type) {
    Type realType = type.getType();
    if (realType instanceof ParameterizedType) {
      return (T) ((Class) ((ParameterizedType) realType).getRawType()).cast(obj);
    } else {
      return (T) ((Class) type.getType()).cast(obj);
    }

  }

  public void setProperty(String key, Object value) {
    properties.put(key, value);
  }

  public void setProperties(Map<String, Object> props) {
    properties.putAll(props);
  }

  /**
   * Writes to the immediate parent only, not the root, so siblings under that parent see the
   * value; a root context stores it locally.
   */
  public void setSharedProperty(String key, Object value) {
    if (parentContext.isPresent()) {
      parentContext.get().setProperty(key, value);
    } else {
      properties.put(key, value);
    }
  }

  @Override
  public String toString() {
    // Includes the parent's toString, so the whole chain is printed.
    return "PipelineContext [pipelineId=" + pipelineId + ", properties=" + properties
        + ", parentContext=" + parentContext + ", metrics=" + metrics + "]";
  }

}
