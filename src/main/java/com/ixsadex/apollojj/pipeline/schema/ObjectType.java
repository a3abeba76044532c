/*
 * Builds object schema nodes: named child schemas, required names, property count bounds,
 * additionalProperties as either a flag or a schema, and labelled property groups. Builder calls
 * collect into insertion-ordered collections. The getters shape that data when Jackson serializes:
 * groups that share a label are merged, and an empty required set is left out. JsonPropertyOrder
 * fixes the order of the listed keys in the output.
 */
package com.ixsadex.apollojj.pipeline.schema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

@JsonPropertyOrder({"type", "title", "description", "required", "properties", "additionalProperties",
    "minProperties", "maxProperties"})
public class ObjectType extends AnyType<Object, ObjectType> {
  protected Integer maxProperties;
  protected Integer minProperties;
  protected Set<String> required = new LinkedHashSet<>();
  // Values are raw AnyType, so children of any node kind can be mixed; names keep their insertion
  // order.
  protected Map<String, AnyType> properties = new LinkedHashMap<>();
  // Holds groups exactly as added, repeated labels included; the getter merges them.
  protected List<PropertyGroup> propertyGroups = new ArrayList<>();
  protected Boolean additionalPropertiesBoolean;
  protected AnyType additionalPropertiesSchema;


  @Override
  protected ObjectType getThis() {
    return this;
  }

  @Override
  public SchemaTypes getType() {
    return SchemaTypes.Object;
  }

  @JsonProperty("maxProperties")
  public Integer getMaxProperties() {
    return maxProperties;
  }

  @JsonProperty("minProperties")
  public Integer getMinProperties() {
    return minProperties;
  }

  @JsonProperty("required")
  public Set<String> getRequired() {
    if (required != null && required.size() > 0) {
      return required;
    }
    return null;
  }

  @JsonProperty("propertyGroups")
  public List<PropertyGroup> getPropertyGroups() {
    // Merges groups by label in first-seen order, joining names without duplicates; e.g. (a: x,y),
    // (b: z), (a: y,w) becomes (a: x,y,w), (b: z).
    Map<String, Set<String>> collapsedGroups = new LinkedHashMap<>();
    for (PropertyGroup group : propertyGroups) {
      Set<String> collapsedGroup = collapsedGroups.get(group.getLabel());
      if (collapsedGroup == null) {
        collapsedGroup = new LinkedHashSet<>();
      }

      collapsedGroup.addAll(group.getProperties());
      // For a new label the put inserts it; for a known label it stores the same set again, and
      // the label keeps its first position.
      collapsedGroups.put(group.getLabel(), collapsedGroup);
    }

    List<PropertyGroup> groups = new ArrayList<>(collapsedGroups.size());
    for (String group : collapsedGroups.keySet()) {
      groups.add(new PropertyGroup(group, new ArrayList<>(collapsedGroups.get(group))));
    }

    // With no groups, null is returned instead of an empty list.
    if (groups.size() > 0) {
      return groups;
    }
    return null;
  }

  @JsonProperty("properties")
  public Map<String, AnyType> getProperties() {
    // Returned even when empty, unlike required and propertyGroups.
    return properties;
  }

  @JsonProperty("additionalProperties")
  public Object getAdditionalProperties() {

    // The two overloads set separate fields, so calling both makes serialization fail here;
    // neither setting is chosen over the other.
    if (additionalPropertiesBoolean != null && additionalPropertiesSchema != null) {
      throw new IllegalStateException("Cannot set additionalProperties as a boolean and a schema");
    }

    if (additionalPropertiesBoolean != null) {
      return additionalPropertiesBoolean;
    } else if (additionalPropertiesSchema != null) {
      return additionalPropertiesSchema;
    }
    return null;
  }

  // A repeated name replaces the earlier schema but keeps its original position.
  public ObjectType withProperty(final String property, final AnyType type) {
    this.that.properties.put(property, type);
    return this.that;
  }

  public ObjectType withAdditionalProperties(final Boolean additionalProperties) {
    this.that.additionalPropertiesBoolean = additionalProperties;
    return this.that;
  }

  public ObjectType withAdditionalProperties(final AnyType additionalProperties) {
    this.that.additionalPropertiesSchema = additionalProperties;
    return this.that;
  }

  public ObjectType withMaxProperties(final Integer maxProperties) {
    this.that.maxProperties = maxProperties;
    return this.that;
  }

  public ObjectType withMinProperties(final Integer minProperties) {
    this.that.minProperties = minProperties;
    return this.that;
  }

  // A name given twice is stored once; nothing checks that it is also a property.
  public ObjectType withRequired(final String... requiredProperties) {
    for (String required : requiredProperties) {
      this.that.required.add(required);
    }
    return this.that;
  }

  // Each call adds a separate group; groups with the same label are only merged when read.
  public ObjectType withPropertyGroup(final String label, final String... properties) {
    PropertyGroup
        group =
        new PropertyGroup(label, Arrays.asList(properties));
    this.that.propertyGroups.add(group);
    return this.that;
  }

  public static ObjectType create() {
    return new ObjectType();
  }

  // Holds a label and a read-only list of property names, made by withPropertyGroup or by the
  // merge in getPropertyGroups.
  public static class PropertyGroup {
    private final String label;
    private final List<String> properties;

    /**
     * Package-private, so code outside this package gets groups only through withPropertyGroup.
     */
    PropertyGroup(final String label, final List<String> properties) {
      this.label = label;
      // The wrapper blocks changes through getProperties, which is why the merge builds separate
      // sets and does not add into existing groups.
      this.properties = Collections.unmodifiableList(properties);
    }

    @JsonProperty("label")
    public String getLabel() {
      return label;
    }

    @JsonProperty("properties")
    public List<String> getProperties() {
      return properties;
    }

  }
}
