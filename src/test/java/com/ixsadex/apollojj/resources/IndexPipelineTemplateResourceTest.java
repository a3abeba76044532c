/*
 * Checks that the default index pipeline template is a single solr-index stage with enforceSchema
 * false. It takes its id from the id parameter, is not saved, and gets a different generated id on
 * each call when no id is given.
 */
package com.ixsadex.apollojj.resources;

import static com.ixsadex.apollojj.ServiceHarness.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;

public class IndexPipelineTemplateResourceTest {
  @Test
  public void defaultTemplateIsAnUnsavedSolrIndexPipeline() throws Exception {
    JsonNode template = get("/v1/pipeline-templates/index/default?id=tpl").json();
    assertEquals("tpl", template.get("id").getTextValue());
    assertEquals(1, template.get("stages").size());
    JsonNode stage = template.get("stages").get(0);
    assertEquals("solr-index", stage.get("type").getTextValue());
    assertEquals(false, stage.get("enforceSchema").getBooleanValue());
    // Fetching the template does not store it, so no pipeline "tpl" exists.
    assertEquals(404, get("/v1/index-pipelines/tpl").status);

    String someId = get("/v1/pipeline-templates/index/default").json().get("id").getTextValue();
    // Two calls without an id give different ids.
    assertNotEquals(someId, get("/v1/pipeline-templates/index/default").json().get("id").getTextValue());
  }
}
