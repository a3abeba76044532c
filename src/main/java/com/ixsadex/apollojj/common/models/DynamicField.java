/*
 * Extends Field with a list of index fields, each holding a name and a document count. Every
 * constructor starts that list empty, so a new instance never has a null list.
 */
package com.ixsadex.apollojj.common.models;

import com.ixsadex.apollojj.pipeline.schema.Annotations;
import com.ixsadex.apollojj.solr.client.models.SolrField;

import java.util.ArrayList;
import java.util.List;

public class DynamicField extends Field {
  /**
   * Declared to the schema as an array property titled Index Fields with the readonly hint.
   */
  @Annotations.SchemaProperty(title = "Index Fields", hints = "readonly")
  @Annotations.ArrayProperty
  public List<IndexField> indexFields;

  public DynamicField() {
    indexFields = new ArrayList<IndexField>();
  }

  public DynamicField(String name, String type, boolean indexed, boolean stored, boolean multiValued, boolean required) {
    super(name, type, indexed, stored, multiValued, required);

    indexFields = new ArrayList<IndexField>();
  }

  public DynamicField(SolrField solrField) {
    super(solrField);

    indexFields = new ArrayList<IndexField>();
  }

  public static class IndexField {
    public String name;
    /**
     * Boxed, so the no-argument IndexField constructor leaves it null.
     */
    public Integer numDocs;

    public IndexField() {
    }

    public IndexField(String name, Integer numDocs) {
      this.name = name;
      this.numDocs = numDocs;
    }
  }
}
