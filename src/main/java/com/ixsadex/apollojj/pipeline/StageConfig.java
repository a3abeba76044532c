package com.ixsadex.apollojj.pipeline;

import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.ixsadex.apollojj.pipeline.schema.Annotations;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.annotate.JsonTypeName;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.node.ObjectNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that is used as config POJO for serialized representation of the 
 * stage in a pipeline config definition. Each actual stage processor has
 * its configuration POJO class derived from this class. Jackson uses
 * field "type" to dynamically choose the correct subtype for deserialization
 * If your class is a Pipeline Stage that does the work take a look at 
 * {@link AbstractStage}
 *
 */
@JsonTypeInfo(use=JsonTypeInfo.Id.NAME, include=JsonTypeInfo.As.PROPERTY, property="type") 
@JsonSerialize(include=JsonSerialize.Inclusion.NON_EMPTY)
public abstract class StageConfig {
  private static final Logger log = LoggerFactory.getLogger(StageConfig.class);
  protected final Optional<String> id;
  @Annotations.SchemaProperty(title="Skip This Stage", hints="advanced", defaultValue="false")
  protected final boolean skip;
  @Annotations.SchemaProperty(title="Label")
  @Annotations.StringProperty(maxLength=255)
  protected String label;
  @Annotations.SchemaProperty(title="Conditional Script", hints={"code", "javascript", "advanced"})
  protected String condition;
  /**
   * Unknown JSON properties are collected here by the any-setter and written back by the
   * any-getter, so they survive a read/write round trip.
   */
  protected final Map<String, Object> additionalProperties = new HashMap<>();

  protected final String type;

  protected StageConfig(String id) {
    this(id, Boolean.FALSE);
  }

  protected StageConfig(String id, Boolean skip) {
    this(id, skip, null);
  }
  
  protected StageConfig(String id, Boolean skip, String condition) {
    this(id, skip, condition, null);
  }

  /**
   * Null skip is treated as false, and a null id stays absent, so the stores and resources can
   * give it one. A null label falls back to the type name.
   */
  protected StageConfig(String id, Boolean skip, String condition, String label) {
    if (skip == null) {
      this.skip = false;
    } else {
      this.skip = skip;
    }
    this.id = Optional.fromNullable(id);
    this.condition = condition;
    // The type is the @JsonTypeName value of the runtime subclass. It is null when the subclass
    // has no such annotation.
    this.type = getType(this.getClass());

    if (label == null) {
      this.label = this.type;
    } else {
      this.label = label;
    }
  }


  public Optional<String> getId() {
    return id;
  }


  public String getType() {
    return type;
  }
  
  public static String getType(Class<? extends StageConfig> stageConfigClass) {
    try {
      return cache.get(stageConfigClass);
    } catch (ExecutionException e) {
      log.error("Error getting type for StageConfig class " + stageConfigClass.getCanonicalName() + ": ", e);
    } catch (CacheLoader.InvalidCacheLoadException e) {
      log.error("Error getting type for StageConfig: ", e);
    }
    return null;
  }
    
  /**
   * Holds at most 200 classes. An evicted entry is simply read again from the annotation on the
   * next lookup.
   */
  private static LoadingCache<Class<? extends StageConfig>, String> cache = CacheBuilder.newBuilder()
      .maximumSize(200)
      .build(new CacheLoader<Class<? extends StageConfig>, String>() {
               @Override
               public String load(final Class<? extends StageConfig> key) throws Exception {
                 JsonTypeName tn = key.getAnnotation(JsonTypeName.class);
                 if (tn != null) {
                   return tn.value();
                 }
                 return null;
               }
             });
  
  public static String getType(StageConfig stageConfig) {
    return getType(stageConfig.getClass());
  }

  /**
   * @return the skip
   */
  @JsonProperty("skip")
  public boolean getSkip() {
    return skip;
  }

  /**
   * @return the condition
   */
  @JsonProperty("condition")
  public String getCondition() {
    return condition;
  }


  /**
   * @param condition the condition to set
   */
  @JsonProperty("condition")
  public void setCondition(String condition) {
    this.condition = condition;
  }

  /**
   * @return the label
   */
  @JsonProperty("label")
  public String getLabel() {
    return label;
  }

  /**
   * @param label the label to set
   */
  @JsonProperty("label")
  public void setLabel(String label) {
    this.label = label;
  }
  
  @JsonAnySetter
  public void addAdditionalProperty(String key, Object value) {
    additionalProperties.put(key, value);
  }

  @JsonAnyGetter
  public Map<String, Object> getAdditionalProperties() {
    return additionalProperties;
  }
  
  /**
   * Makes a copy with a different id by going through a JSON tree. The input object is not
   * modified, and the copy is read back as the same concrete class. Only what serializes survives:
   * empty values are dropped by the NON_EMPTY inclusion.
   */
  public static <T> T newId(ObjectMapper m, T obj, String newId) throws IOException {
    ObjectNode n = m.valueToTree(obj);
    n.put("id", newId);
    
    return m.readValue(n, (Class<T>)obj.getClass());
  }

  /**
   * Only id and type take part in equality; skip, label, condition and additional properties are
   * ignored. hashCode must stay consistent with this.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;
    
    StageConfig that = (StageConfig) o;
    
    if (!id.equals(that.id))
      return false;
    if (type != null ? !type.equals(that.type) : that.type != null)
      return false;
    
    return true;
  }
  
  @Override
  public int hashCode() {
    int result = id.hashCode();
    result = 31 * result + (type != null ? type.hashCode() : 0);
    return result;
  }

}
