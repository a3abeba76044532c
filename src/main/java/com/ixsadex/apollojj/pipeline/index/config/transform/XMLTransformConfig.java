/*
 * Holds the settings of an XML-splitting stage as immutable values. Jackson reads them through the
 * annotated constructors and writes them back through the annotated getters under the same keys,
 * so a config read and written again keeps its shape. The top-level constructor fills in missing
 * input: absent lists become empty, an absent or empty body field becomes "body", and an absent
 * keepParent becomes false. Jackson builds the nested XPathMappingRule and AdditionalMetadata
 * entries first and passes them in as lists.
 */
package com.ixsadex.apollojj.pipeline.index.config.transform;

import com.ixsadex.apollojj.pipeline.StageConfig;
import com.ixsadex.apollojj.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollojj.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollojj.pipeline.schema.Annotations.StringProperty;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration of the "xml-transform" stage, which splits an XML body into one document per
 * record found under the root XPath. The string constants below double as JSON keys and schema
 * property names.
 */
@JsonTypeName("xml-transform")
@Schema(type = "xml-transform", title = "XML Transform Stage", description = "This stage splits XML into records with XPath expressions and maps them to document fields")
public class XMLTransformConfig extends StageConfig {

  /**
   * Static, so the nested classes can use it too; each rule and metadata entry is logged as
   * Jackson builds it.
   */
  private static final transient Logger LOG = LoggerFactory.getLogger(XMLTransformConfig.class);

  public static final String ROOT_XPATH = "rootXPath";
  public static final String PARENT_ID_FIELD = "parentIdField";
  /**
   * Not a JSON key but a field name: the schema default and the constructor's fallback for
   * bodyField.
   */
  public static final String DEFAULT_BODY_FIELD = "body";
  public static final String BODY_FIELD = "bodyField";
  public static final String MAPPINGS = "mappings";
  public static final String METADATA = "metadata";
  public static final String KEEP_PARENT = "keepParent";

  /**
   * The record path, e.g. "/rss/channel/item". Every mapping XPath must start below it.
   */
  @SchemaProperty(title = "Root XPath", name = ROOT_XPATH, required = true)
  @StringProperty(minLength = 1)
  private final String rootXPath;

  /**
   * Has no default; when the key is absent, null is stored as given.
   */
  @SchemaProperty(title = "Parent ID Field Name", name = PARENT_ID_FIELD)
  private final String parentIdField;

  /**
   * The schema default and the constructor's fallback are the same constant, so both paths end at
   * "body".
   */
  @SchemaProperty(title = "Body Field Name", name = BODY_FIELD, defaultValue = DEFAULT_BODY_FIELD)
  private final String bodyField;

  @SchemaProperty(title = "XPath Mappings", name = MAPPINGS)
  private final List<XPathMappingRule> mappings;

  @SchemaProperty(title = "Additional Metadata", name = METADATA)
  private final List<AdditionalMetadata> metadata;

  @SchemaProperty(title = "Should keep parent document?", name = KEEP_PARENT, defaultValue = "false")
  private final boolean keepParent;

  @JsonCreator
  public XMLTransformConfig(
      @JsonProperty("id") String id,
      @JsonProperty(ROOT_XPATH) String rootXPath,
      @JsonProperty(PARENT_ID_FIELD) String parentIdField,
      @JsonProperty(BODY_FIELD) String bodyField,
      @JsonProperty(MAPPINGS) List<XPathMappingRule> mappings,
      @JsonProperty(METADATA) List<AdditionalMetadata> metadata,
      @JsonProperty(KEEP_PARENT) Boolean keepParent)
  {
    super(id);
    // A null list means the key was absent from the JSON.
    if (mappings != null) {
      // Wraps the caller's list instead of copying it, so the getter returns a read-only view.
      this.mappings = Collections.unmodifiableList(mappings);
    } else {
      // The list is never null, so stage code can iterate it without a check; the shared empty
      // list is immutable.
      this.mappings = Collections.emptyList();
    }
    if (metadata != null) {
      this.metadata = Collections.unmodifiableList(metadata);
    } else {
      this.metadata = Collections.emptyList();
    }
    this.rootXPath = rootXPath;
    // Stored as given, null included; unlike bodyField it gets no fallback.
    this.parentIdField = parentIdField;
    // An empty string counts as missing, e.g. "bodyField": "" yields "body"; a blank but non-empty
    // value such as " " is kept.
    if (bodyField == null || bodyField.length() <= 0) {
      this.bodyField = DEFAULT_BODY_FIELD;
    } else {
      this.bodyField = bodyField;
    }
    // A missing keepParent means false.
    this.keepParent = (keepParent == null) ? false : keepParent;
  }

  @JsonProperty(ROOT_XPATH)
  public String getRootXPath() {
    return rootXPath;
  }

  @JsonProperty(PARENT_ID_FIELD)
  public String getParentIdField() {
    return parentIdField;
  }

  @JsonProperty(BODY_FIELD)
  public String getBodyField() {
    return bodyField;
  }

  @JsonProperty(MAPPINGS)
  public List<XPathMappingRule> getMappings() {
    // Read-only: adding to it throws UnsupportedOperationException.
    return mappings;
  }

  @JsonProperty(METADATA)
  public List<AdditionalMetadata> getMetadata() {
    return metadata;
  }

  @JsonProperty(KEEP_PARENT)
  public boolean isKeepParent() {
    return keepParent;
  }

  /**
   * Maps the values an XPath selects within each record to a field.
   */
  public static class XPathMappingRule {

    public static final String XPATH = "xpath";
    public static final String FIELD = "field";
    public static final String MULTIVALUE = "multivalue";

    @SchemaProperty(title = "XPath", name = XPATH, required = true)
    private final String xpath;

    @SchemaProperty(title = "Field", name = FIELD, required = true)
    private final String field;

    @SchemaProperty(title = "Multi Value", name = MULTIVALUE, defaultValue = "false")
    private final boolean multivalue;

    @JsonCreator
    public XPathMappingRule(
        @JsonProperty(XPATH) String xpath,
        @JsonProperty(FIELD) String field,
        @JsonProperty(MULTIVALUE) Boolean multivalue)
    {
      this.xpath = xpath;
      this.field = field;
      // A null multivalue is stored as false.
      this.multivalue = (multivalue == null) ? false : multivalue;

      // Logs this.multivalue, the value after the null fallback, not the raw argument.
      LOG.debug("Field " + field + " xpath = " + xpath + " multivalue = " + this.multivalue);
    }

    @JsonProperty(XPATH)
    public String getXpath() {
      return xpath;
    }

    @JsonProperty(FIELD)
    public String getField() {
      return field;
    }

    /**
     * The annotation fixes the key to "multivalue" whatever the getter is called, so the written
     * key matches the one the constructor reads.
     */
    @JsonProperty(MULTIVALUE)
    public boolean getMultivalue() {
      return multivalue;
    }

    @Override
    public String toString() {
      return "XPathMappingRule [xpath=" + xpath + ", field=" + field + ", multivalue=" + multivalue + "]";
    }
  }

  /**
   * A fixed field and value added to every record document. field and value are required only in
   * the schema; the constructor accepts nulls. The value is kept as JSON gave it (string, number,
   * boolean...).
   */
  public static class AdditionalMetadata {

    public static final String FIELD = "field";
    public static final String VALUE = "value";

    @SchemaProperty(title = "Field", name = FIELD, required = true)
    private final String field;

    @SchemaProperty(title = "Value", name = VALUE, required = true)
    private final Object value;

    @JsonCreator
    public AdditionalMetadata(@JsonProperty(FIELD) String field, @JsonProperty(VALUE) Object value) {
      this.field = field;
      // No conversion is done here; e.g. a JSON 5 arrives as a number and is later written back as
      // 5, not "5".
      this.value = value;

      LOG.debug("Field " + field + " value = " + value);
    }

    @JsonProperty(FIELD)
    public String getField() {
      return field;
    }

    @JsonProperty(VALUE)
    public Object getValue() {
      return value;
    }
  }
}
