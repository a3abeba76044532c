/*
 * Editable description of one Solr schema field, converted to and from SolrField. The annotations
 * describe each property for a schema form: title, whether it is required, its value kind, and
 * hints such as "advanced" or "readonly". Jackson fills it through the no-argument constructor and
 * public fields. The copy lists and document count exist only on this side: neither the SolrField
 * constructor nor toSolrField carries them.
 */
package com.ixsadex.apollojj.common.models;

import com.ixsadex.apollojj.pipeline.schema.Annotations.ArrayProperty;
import com.ixsadex.apollojj.pipeline.schema.Annotations.BooleanProperty;
import com.ixsadex.apollojj.pipeline.schema.Annotations.IntegerProperty;
import com.ixsadex.apollojj.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollojj.pipeline.schema.Annotations.StringProperty;
import com.ixsadex.apollojj.solr.client.models.SolrField;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class Field {
  
  @SchemaProperty(title = "Field Name", required = true)
  @StringProperty(minLength = 1)
  public String name;
  
  @SchemaProperty(title = "Field Type", required = true)
  @StringProperty(minLength = 1)
  public String type;
  
  /**
   * Primitive flags default to false when unset; the advanced options below use Boolean so that
   * null can mean "not specified".
   */
  @SchemaProperty(title = "Indexed")
  @BooleanProperty
  public boolean indexed;
  
  @SchemaProperty(title = "Stored")
  @BooleanProperty
  public boolean stored;
  
  @SchemaProperty(title = "Multivalued")
  @BooleanProperty
  public boolean multiValued;
  
  @SchemaProperty(title = "Required")
  @BooleanProperty
  public boolean required;
  
  /**
   * Read and written in JSON under the key "default" rather than the field name.
   */
  @JsonProperty("default")
  @SchemaProperty(title = "Default Value")
  @StringProperty
  public String defaultValue;
  
  @SchemaProperty(title = "Doc Values", hints = { "advanced" })
  @BooleanProperty
  public Boolean docValues;
  
  @SchemaProperty(title = "Omit Norms", hints = { "advanced" })
  @BooleanProperty
  public Boolean omitNorms;
  
  @SchemaProperty(title = "Omit Positions", hints = { "advanced" })
  @BooleanProperty
  public Boolean omitPositions;
  
  @SchemaProperty(title = "Omit term freq and positions", hints = { "advanced" })
  @BooleanProperty
  public Boolean omitTermFreqAndPositions;
  
  @SchemaProperty(title = "Term Vectors", hints = { "advanced" })
  @BooleanProperty
  public Boolean termVectors;
  
  @SchemaProperty(title = "Term Positions", hints = { "advanced" })
  @BooleanProperty
  public Boolean termPositions;
  
  @SchemaProperty(title = "Term Offsets", hints = { "advanced" })
  @BooleanProperty
  public Boolean termOffsets;
  
  /**
   * Starts empty rather than null, so callers can add to it directly.
   */
  @SchemaProperty(title = "Copy Fields To")
  @StringProperty
  @ArrayProperty
  public List<String> copyDests = new ArrayList<>();
  
  /**
   * Marked readonly for the form; nothing in this class fills it.
   */
  @SchemaProperty(title = "Fields Copied To", hints = { "readonly" })
  @ArrayProperty
  public List<String> copySources = new ArrayList<>();
  
  /**
   * Stays null unless set by other code; no constructor here assigns it.
   */
  @SchemaProperty(title = "Number Of Documents", hints = { "readonly" })
  @IntegerProperty
  public Integer numDocs;

  /**
   * Used by Jackson, which has no annotated creator on this class to call instead.
   */
  public Field() {}
  
  /**
   * Leaves the default value, every advanced Boolean and numDocs null, and the copy lists empty.
   */
  public Field(String name, String type, boolean indexed, boolean stored, boolean multiValued, boolean required) {
    this.name = name;
    this.type = type;
    this.indexed = indexed;
    this.stored = stored;
    this.multiValued = multiValued;
    this.required = required;
  }

  /**
   * Copies every scalar property from the Solr form; copyDests, copySources and numDocs keep their
   * initial values.
   */
  public Field(SolrField solrField) {
    this.name = solrField.name;
    this.type = solrField.type;
    this.indexed = solrField.indexed;
    this.stored = solrField.stored;
    this.multiValued = solrField.multiValued;
    this.required = solrField.required;
    this.defaultValue = solrField.defaultValue;
    this.docValues = solrField.docValues;
    this.omitNorms = solrField.omitNorms;
    this.omitPositions = solrField.omitPositions;
    this.omitTermFreqAndPositions = solrField.omitTermFreqAndPositions;
    this.termVectors = solrField.termVectors;
    this.termPositions = solrField.termPositions;
    this.termOffsets = solrField.termOffsets;
  }

  /**
   * The first five values go through the SolrField constructor and the rest are assigned
   * afterwards, null Booleans included.
   */
  public SolrField toSolrField() {
    SolrField res = new SolrField(name, type, indexed, stored, multiValued);
    res.required = required;
    res.defaultValue = defaultValue;
    res.docValues = docValues;
    res.omitNorms = omitNorms;
    res.omitPositions = omitPositions;
    res.omitTermFreqAndPositions = omitTermFreqAndPositions;
    res.termVectors = termVectors;
    res.termPositions = termPositions;
    res.termOffsets = termOffsets;
    return res;
  }

  @Override
  public String toString() {
    return "Field [name=" + name + ", type=" + type + ", indexed=" + indexed + ", stored=" + stored + ", multiValued="
        + multiValued + ", required=" + required + ", defaultValue=" + defaultValue + ", docValues=" + docValues
        + ", omitNorms=" + omitNorms + ", termVectors=" + termVectors + ", termPositions=" + termPositions
        + ", termOffsets=" + termOffsets + ", copyDests=" + copyDests + ", copySources=" + copySources + ", numDocs="
        + numDocs + "]";
  }
  
}
