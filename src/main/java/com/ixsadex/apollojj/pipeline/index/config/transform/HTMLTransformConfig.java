/*
 * Holds the settings of a stage that reads HTML from a document. The settings are a record
 * selector, the fields for the parent ID and the body, rules that copy selected elements or
 * attributes into fields, fixed metadata fields to add, and whether to keep the parent document.
 * Jackson builds this class and its two nested rule types through their annotated constructors,
 * using the shared key constants for every property name. The constructors fill in defaults, so
 * there are no null lists, no empty body field and no null flags. The record selector and the
 * parent ID field are stored as given and may be null.
 */
package com.ixsadex.apollojj.pipeline.index.config.transform;

import com.ixsadex.apollojj.pipeline.StageConfig;
import com.ixsadex.apollojj.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollojj.pipeline.schema.Annotations.SchemaProperty;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonTypeName("html-transform")
@Schema(type = "html-transform", title = "HTML Transform Stage", description = "This stage transforms HTML using JSoup SDK")
public class HTMLTransformConfig extends StageConfig {

  /**
   * The nested rule classes share this logger; their constructors log each rule at info level as
   * it is built.
   */
  private static final transient Logger LOG = LoggerFactory.getLogger(HTMLTransformConfig.class);

  public static final String RECORD_SELECTOR = "recordSelector";
  public static final String PARENT_ID_FIELD = "parentIdField";
  /**
   * Serves both as the schema default and as the value the constructor uses whenever bodyField is
   * null or empty.
   */
  public static final String DEFAULT_BODY_FIELD = "body";
  public static final String BODY_FIELD="bodyField";
  public static final String MAPPINGS="mappings";
  public static final String METADATA="metadata";
  public static final String KEEP_PARENT="keepParent";

  @SchemaProperty(title = "Record Selector", name=RECORD_SELECTOR)
  private final String recordSelector;

  @SchemaProperty(title = "Parent ID Field Name", name=PARENT_ID_FIELD)
  private final String parentIdField;

  @SchemaProperty(title = "Body Field Name", name=BODY_FIELD, defaultValue=DEFAULT_BODY_FIELD)
  private final String bodyField;

  @SchemaProperty(title = "HTML Mappings", name=MAPPINGS)
  private final List<HtmlMappingRule> mappings;

  @SchemaProperty(title = "Additional Metadata", name=METADATA)
  private final List<AdditionalMetadata> metadata;

  @SchemaProperty(title = "Should keep parent document?", name=KEEP_PARENT, defaultValue="false")
  private final boolean keepParent;

  @JsonCreator
  public HTMLTransformConfig(
      @JsonProperty("id") String id,
      @JsonProperty(RECORD_SELECTOR) String recordSelector,
      @JsonProperty(PARENT_ID_FIELD) String parentIdField,
      @JsonProperty(BODY_FIELD) String bodyField,
      @JsonProperty(MAPPINGS) List<HtmlMappingRule> mappings,
      @JsonProperty(METADATA) List<AdditionalMetadata> metadata,
      @JsonProperty(KEEP_PARENT)Boolean keepParent)
  {
    super(id);
    if (mappings != null) {
      // Both lists wrap the caller's list without copying it. They can't be changed through the
      // getters, but they still reflect later changes made to the original list.
      this.mappings = Collections.unmodifiableList(mappings);
    } else {
      this.mappings = Collections.emptyList();
    }
    if (metadata != null) {
      this.metadata = Collections.unmodifiableList(metadata);
    } else {
      this.metadata = Collections.emptyList();
    }
    this.recordSelector = recordSelector;
    this.parentIdField = parentIdField;
    if (bodyField == null || bodyField.length() <= 0) {
      this.bodyField = DEFAULT_BODY_FIELD;
    } else {
      this.bodyField = bodyField;
    }

    // Unboxing a null Boolean would throw, so a missing keepParent is turned into false first.
    this.keepParent = (keepParent==null)?false:keepParent;
  }

  @JsonProperty(MAPPINGS)
  public List<HtmlMappingRule> getMappings() {
    return mappings;
  }

  @JsonProperty(METADATA)
  public List<AdditionalMetadata> getMetadata() {
    return metadata;
  }

  @JsonProperty(RECORD_SELECTOR)
  public String getRecordSelector() {
    return recordSelector;
  }

  @JsonProperty(PARENT_ID_FIELD)
  public String getParentIdField() {
    return parentIdField;
  }

  @JsonProperty(BODY_FIELD)
  public String getBodyField() {
    return bodyField;
  }

  @JsonProperty(KEEP_PARENT)
  public boolean isKeepParent() {
    return keepParent;
  }

  public static class HtmlMappingRule {

    public static final String SELECT_RULE = "selectRule";
    public static final String ATTRIBUTE = "attribute";
    public static final String FIELD = "field";
    public static final String MULTIVALUE = "multivalue";

    @SchemaProperty(title = "Select Rule", name=SELECT_RULE, required = true)
    private final String selectRule;

    @SchemaProperty(title = "Attribute", name=ATTRIBUTE)
    private final String attribute;

    @SchemaProperty(title = "Field", name=FIELD, required = true)
    private final String field;

    @SchemaProperty(title = "Multi Value", name=MULTIVALUE, defaultValue = "false")
    private final boolean multivalue;

    @JsonCreator
    public HtmlMappingRule(
        @JsonProperty(SELECT_RULE) String selectRule,
        @JsonProperty(ATTRIBUTE) String attribute,
        @JsonProperty(FIELD) String field,
        @JsonProperty(MULTIVALUE) Boolean multivalue)
    {
      this.selectRule = selectRule;
      this.field = field;

      // A missing multivalue flag is stored as false, so getMultivalue never has to unbox a null.
      this.multivalue = (multivalue == null)?false:multivalue;

      this.attribute = attribute;

      // Logs the raw argument, so a missing flag shows as null here even though false is what gets
      // stored.
      LOG.info("Field " + field + " multivalue = " + multivalue);
    }

    @JsonProperty(SELECT_RULE)
    public String getSelectRule() {
      return selectRule;
    }

    @JsonProperty(FIELD)
    public String getField() {
      return field;
    }

    @JsonProperty(ATTRIBUTE)
    public String getAttribute() {
      // A missing attribute is reported as "text", both to callers and when Jackson writes the
      // rule back. A rule read without an attribute is therefore written out with "text"
      // explicitly.
      return (this.attribute != null)?this.attribute:"text";
    }

    @JsonProperty(MULTIVALUE)
    public boolean getMultivalue() {
      return multivalue;
    }

    @Override
    public String toString() {
      // Leaves out the attribute and the multivalue flag.
      return "HtmlMappingRule [selectRule=" + selectRule + ", field="
          + field + "]";
    }
  }

  public static class AdditionalMetadata {

    public static final String FIELD = "field";
    public static final String VALUE = "value";

    @SchemaProperty(title = "Field", name=FIELD, required = true)
    private final String field;

    @SchemaProperty(title = "Value", name=VALUE, required = true)
    private final String value;

    @JsonCreator
    public AdditionalMetadata(@JsonProperty(FIELD) String field, @JsonProperty(VALUE) String value) {
      this.field = field;
      this.value = value;

      // Each metadata pair is logged at info level when it is built. The field and value are
      // stored without checks, even though the schema marks both as required.
      LOG.info("Field " + field + " value = " + value);
    }

    @JsonProperty(FIELD)
    public String getField() {
      return field;
    }

    @JsonProperty(VALUE)
    public String getValue() {
      return value;
    }
  }
}
