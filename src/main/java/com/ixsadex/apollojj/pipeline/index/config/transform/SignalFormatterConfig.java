/*
 * Holds the settings of a stage that shapes incoming documents into signal events: whether to
 * flatten nested values, which signal types are allowed, and which type to give an event that has
 * none. Jackson builds it through the constructor, which fills both an ordered list of allowed
 * types, used for JSON, and a set of the same values for lookups, which is left out of JSON.
 * Nothing changes either collection after construction, so the two stay in step.
 */
package com.ixsadex.apollojj.pipeline.index.config.transform;

import com.ixsadex.apollojj.pipeline.StageConfig;
import com.ixsadex.apollojj.pipeline.schema.Annotations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.DefaultValue;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName("signal-formatter")
@Annotations.Schema(type="signal-formatter",
  title="Signal formatter",
  description="This stage makes sure that incoming documents are properly formatted signal events.")
public class SignalFormatterConfig extends StageConfig {

  @Annotations.SchemaProperty(
    title = "Flatten",
    description = "Flatten nested values.")
  private final boolean flatten;

  @Annotations.SchemaProperty(
    title = "Allowed Types",
    description = "List of allowed signal types.")
  private final List<String> allowedTypes = new ArrayList<>();

  @Annotations.SchemaProperty(
    title = "Undefined Type",
    description = "Signal type when undefined. Null discards events with undefined type.")
  private final String undefinedType;

  /**
   * Duplicates collapse here but stay in the list: allowedTypes ["click","click"] gives a list of
   * size 2 and a set of size 1.
   */
  private final transient Set<String> allowedTypesSet = new HashSet<>();

  @JsonCreator
  public SignalFormatterConfig(@JsonProperty("id") String id,
                               @JsonProperty("flatten") @DefaultValue("true") Boolean flatten,
                               @JsonProperty("allowedTypes") List<String> allowedTypes,
                               @JsonProperty("undefinedType") String undefinedType) {
    super(id);
    // a missing flag defaults to true
    this.flatten = flatten == null || flatten;
    // Null or empty input leaves both collections empty; undefinedType is stored as given, and a
    // null value per the schema text discards events that have no type.
    if (allowedTypes != null && !allowedTypes.isEmpty()) {
      this.allowedTypes.addAll(allowedTypes);
      this.allowedTypesSet.addAll(allowedTypes);
    }
    this.undefinedType = undefinedType;
  }

  @JsonProperty("flatten")
  public boolean isFlatten() {
    return flatten;
  }

  @JsonProperty("allowedTypes")
  public List<String> getAllowedTypes() {
    // Returns a read-only view rather than a copy; it stays stable only because the backing list
    // is never modified after construction.
    return Collections.unmodifiableList(allowedTypes);
  }

  @JsonProperty("undefinedType")
  public String getUndefinedType() {
    return undefinedType;
  }

  @JsonIgnore
  public Set<String> getAllowedTypesSet() {
    // @JsonIgnore keeps this set out of JSON output, and transient keeps it out of Java
    // serialization.
    return Collections.unmodifiableSet(allowedTypesSet);
  }
}
