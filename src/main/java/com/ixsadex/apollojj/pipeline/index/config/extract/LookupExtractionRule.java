/*
 * Holds one gazetteer lookup rule: besides the inherited source and target, two lists of named
 * entity types, each with a list of definition strings, and a case-sensitivity flag. The
 * constructor turns absent lists into empty ones and then derives a name-to-definitions map from
 * each list, so consumers can look entries up by entity name without scanning. The derived maps
 * are left out of JSON and out of equals and hashCode, since they follow from the lists.
 */
package com.ixsadex.apollojj.pipeline.index.config.extract;

import com.ixsadex.apollojj.pipeline.schema.Annotations.SchemaProperty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class LookupExtractionRule extends ExtractionRule
{
  /**
   * JSON and schema property names, shared by the annotations so the creator, getters and schema
   * use the same keys.
   */
  private static final String ENTITY_TYPES = "entityTypes";
  private static final String ADDITIONAL_ENTITIES = "additionalEntities";
  private static final String CASE_SENSITIVE = "caseSensitive";

  @SchemaProperty(title = "Entity Types", name = ENTITY_TYPES)
  private final List<EntityType> entityTypes;

  @SchemaProperty(title = "Additional Entities", name = ADDITIONAL_ENTITIES)
  private final List<EntityType> additionalEntities;

  @SchemaProperty(title = "Case Sensitive", name = CASE_SENSITIVE, defaultValue = "false")
  private final boolean caseSensitive;

  /**
   * Built once in the constructor from entityTypes and kept out of JSON.
   */
  @JsonIgnore
  private final Map<String, List<String>> entityTypeMap;

  @JsonIgnore
  private final Map<String, List<String>> additionalEntityMap;

  @JsonCreator
  public LookupExtractionRule(@JsonProperty("source") List<String> source,
                              @JsonProperty("target") String target,
                              @JsonProperty(ENTITY_TYPES) List<EntityType> entityTypes,
                              @JsonProperty(ADDITIONAL_ENTITIES) List<EntityType> additionalEntities,
                              @JsonProperty(CASE_SENSITIVE) boolean caseSensitive) throws IOException {
    super(source, target);

    // Null lists become empty so mapify, equals and hashCode can use them without null checks.
    this.entityTypes = entityTypes != null ? Collections.unmodifiableList(entityTypes) : Collections.emptyList();
    this.additionalEntities = additionalEntities != null ? Collections.unmodifiableList(additionalEntities) : Collections.emptyList();
    this.caseSensitive = caseSensitive;

    // Must run after the lists are normalised above, because mapify iterates its argument.
    this.entityTypeMap = mapify(this.entityTypes);
    this.additionalEntityMap = mapify(this.additionalEntities);
  }

  // Merges entity types sharing a name into one list of definitions
  private Map<String, List<String>> mapify(List<EntityType> entities) {
    // Each name gets a fresh ArrayList copy, so addAll for later duplicates never alters an
    // EntityType's own list. Example: entries city→[a, b] and city→[c] give city→[a, b, c]. A null
    // definitions list throws NullPointerException.
    Map<String, List<String>> map = new HashMap<>(entities.size());
    for (EntityType entity : entities) {
      if (map.containsKey(entity.getName())) {
        map.get(entity.getName()).addAll(entity.getEntityDefinitions());
      }
      else {
        map.put(entity.getName(), new ArrayList<>(entity.getEntityDefinitions()));
      }
    }
    return map;
  }

  @JsonProperty(ENTITY_TYPES)
  public List<EntityType> getEntityTypes() {
    return entityTypes;
  }

  @JsonProperty(ADDITIONAL_ENTITIES)
  public List<EntityType> getAdditionalEntities() { return additionalEntities; }

  @JsonProperty(CASE_SENSITIVE)
  public Boolean getCaseSensitive() {
    return caseSensitive;
  }

  /**
   * Returns the map itself, keyed by entity name, with definitions merged across duplicate names.
   */
  @JsonIgnore
  public Map<String, List<String>> getEntityTypeMap() {
    return entityTypeMap;
  }

  @JsonIgnore
  public Map<String, List<String>> getAdditionalEntityMap() { return additionalEntityMap; }

  /**
   * One named entity with its gazetteer definitions; values are stored without copying or checks,
   * so name and definitions may be null.
   */
  public static class EntityType {
    @SchemaProperty(name = "name", title = "Entity Name", required = true)
    String name;

    @SchemaProperty(name = "definitions", title = "Entity Definitions", required = true)
    List<String> entityDefinitions;

    @JsonCreator
    public EntityType(@JsonProperty("name") String name, @JsonProperty("definitions") List<String> entityDefinitions) {
      this.name = name;
      this.entityDefinitions = entityDefinitions;
    }

    @JsonProperty("name")
    public String getName() {
      return name;
    }

    @JsonProperty("definitions")
    public List<String> getEntityDefinitions() {
      return entityDefinitions;
    }

    /**
     * Null-safe comparison of name and definitions, which the outer rule's equals relies on when
     * comparing its lists.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      EntityType that = (EntityType) o;

      if (name != null ? !name.equals(that.name) : that.name != null) return false;
      if (entityDefinitions != null ? !entityDefinitions.equals(that.entityDefinitions) : that.entityDefinitions != null) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = name != null ? name.hashCode() : 0;
      result = 31 * result + (entityDefinitions != null ? entityDefinitions.hashCode() : 0);
      return result;
    }
  }

  /**
   * Compares the flag, source, target and both entity lists; the derived maps are skipped because
   * equal lists produce equal maps.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    LookupExtractionRule that = (LookupExtractionRule) o;

    if (caseSensitive != that.caseSensitive) return false;
    if (!source.equals(that.source)) return false;
    if (target != null ? !target.equals(that.target) : that.target != null) return false;
    if (!additionalEntities.equals(that.additionalEntities)) return false;
    if (!entityTypes.equals(that.entityTypes)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Mixes the same fields that equals compares, so equal rules hash alike.
    int result = entityTypes.hashCode();
    result = 31 * result + additionalEntities.hashCode();
    result = 31 * result + (caseSensitive ? 1 : 0);
    result = 31 * result + source.hashCode();
    result = 31 * result + (target != null ? target.hashCode() : 0);
    return result;
  }
}
