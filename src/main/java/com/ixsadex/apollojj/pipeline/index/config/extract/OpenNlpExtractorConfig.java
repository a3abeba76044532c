/*
 * Configuration for the OpenNLP named-entity stage, read by Jackson from JSON tagged
 * "nlp-extractor". Each rule names sentence and tokenizer model locations plus a list of entity
 * types, each with one definition string, and its constructor turns that list into a
 * name-to-definition map. EntityType here is this class's nested type with a single definition,
 * distinct from the gazetteer rule's type that holds a list.
 */
package com.ixsadex.apollojj.pipeline.index.config.extract;

import com.ixsadex.apollojj.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollojj.pipeline.schema.Annotations.SchemaProperty;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName("nlp-extractor")
@Schema(type = "nlp-extractor",
        title = "OpenNLP NER Extractor",
        description = "This stage allows you to extract named entities using natural " +
                "language processing models")
public class OpenNlpExtractorConfig extends ExtractionStageConfig<OpenNlpExtractorConfig.OpenNlpExtractorRule> {

  @SchemaProperty(title = "Extractor Rules")
  private final List<OpenNlpExtractorRule> rules;

  @JsonCreator
  public OpenNlpExtractorConfig(@JsonProperty("id") String id,
                                @JsonProperty("rules") List<OpenNlpExtractorRule> rules) {
    super(id);
    // A null rules list throws NullPointerException; otherwise the list is kept as a read-only
    // view.
    this.rules = Collections.unmodifiableList(rules);
  }

  @Override
  @JsonProperty("rules")
  public List<OpenNlpExtractorRule> getRules() {
    return rules;
  }

  /**
   * Rule type for this stage; equals and hashCode come from Object, so two rules are equal only
   * when they are the same instance.
   */
  public static class OpenNlpExtractorRule extends ExtractionRule {
    private final static String ENTITY_TYPES = "entityTypes";
    private final static String SENTENCE_MODEL = "sentenceModel";
    private final static String TOKENIZER_MODEL = "tokenizerModel";

    /**
     * Model locations are stored as given; the required flags are schema metadata and the
     * constructor does not check them.
     */
    @SchemaProperty(title = "Sentence Model", required = true, name = SENTENCE_MODEL)
    private final String sentenceModelLocation;

    @SchemaProperty(title = "Tokenizer Model", required = true, name = TOKENIZER_MODEL)
    private final String tokenizerModelLocation;

    @SchemaProperty(title = "Entity Types", name = ENTITY_TYPES)
    private final List<EntityType> entityTypes;

    /**
     * Derived from entityTypes in the constructor and left out of JSON.
     */
    @JsonIgnore
    private final Map<String, String> entityTypeMap;

    @JsonCreator
    public OpenNlpExtractorRule(@JsonProperty("source") List<String> source,
                                @JsonProperty("target") String target,
                                @JsonProperty(SENTENCE_MODEL) String sentenceModel,
                                @JsonProperty(TOKENIZER_MODEL) String tokenizerModel,
                                @JsonProperty(ENTITY_TYPES) List<EntityType> entityTypes) {
      super(source, target);

      this.sentenceModelLocation = sentenceModel;
      this.tokenizerModelLocation = tokenizerModel;

      // An absent entity type list becomes empty, so mapify always receives a list.
      if (entityTypes != null) {
        this.entityTypes = Collections.unmodifiableList(entityTypes);
      }
      else {
        this.entityTypes = Collections.emptyList();
      }

      this.entityTypeMap = mapify(this.entityTypes);
    }

    private Map<String, String> mapify(List<EntityType> entityTypes) {
      // Unlike the gazetteer rule, duplicate names are not merged: put replaces, so the last entry
      // wins. Example: person→m1 followed by person→m2 leaves person→m2.
      Map<String, String> map = new HashMap<>(entityTypes.size());
      for (EntityType entityType : entityTypes) {
        map.put(entityType.getName(), entityType.getDefinition());
      }
      return map;
    }

    @JsonProperty(SENTENCE_MODEL)
    public String getSentenceModelLocation() {
      return sentenceModelLocation;
    }

    @JsonProperty(TOKENIZER_MODEL)
    public String getTokenizerModelLocation() {
      return tokenizerModelLocation;
    }

    @JsonProperty(ENTITY_TYPES)
    public List<EntityType> getEntityTypes() {
      return entityTypes;
    }

    @JsonIgnore
    public Map<String, String> getEntityTypeMap() {
      return entityTypeMap;
    }
  }

  /**
   * Single-definition entity type used by OpenNlpExtractorRule; values are stored without checks.
   */
  public static class EntityType {
    @SchemaProperty(name = "name", title = "Entity Name", required = true)
    String name;

    @SchemaProperty(name = "definition", title = "Entity Definition", required = true)
    String definition;

    @JsonCreator
    public EntityType(@JsonProperty("name") String name, @JsonProperty("definition") String definition) {
      this.name = name;
      this.definition = definition;
    }

    @JsonProperty("name")
    public String getName() {
      return name;
    }

    @JsonProperty("definition")
    public String getDefinition() {
      return definition;
    }
  }
}
