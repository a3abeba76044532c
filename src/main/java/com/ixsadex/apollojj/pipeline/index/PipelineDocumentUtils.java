/*
 * Converts a Solr result document into a PipelineDocument. It copies each field value by value and
 * takes the id from the id field. A null input returns null.
 */
package com.ixsadex.apollojj.pipeline.index;

import com.ixsadex.apollojj.common.pipeline.PipelineDocument;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.apache.solr.common.SolrDocument;

public class PipelineDocumentUtils {

  public static PipelineDocument fromSolrDocument(SolrDocument sd) {
    if (sd == null) {
      return null;
    }
    final PipelineDocument d = new PipelineDocument();
    boolean idSet = false;
    for (Map.Entry<String, Object> e : sd.entrySet()) {
      final Object o = e.getValue();
      Collection<Object> values;
      if (o instanceof Collection) {
        values = (Collection<Object>) o;
      } else {
        values = Collections.singletonList(o);
      }

      // For a multivalued id only the first value is used, so [a, b] gives id a; id is never added
      // as a field.
      if (e.getKey().equals("id")) {
        d.setId(String.valueOf(values.iterator().next()));
        idSet = true;
      } else {
        for (Object v : values) {
          d.addField(e.getKey(), v);
        }
      }
    }

    // A document with no id field gets a random UUID as its id.
    if (!idSet) {
      d.setId(UUID.randomUUID().toString());
    }

    return d;
  }
}
