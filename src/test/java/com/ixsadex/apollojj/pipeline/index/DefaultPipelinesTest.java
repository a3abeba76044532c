/*
 * Checks the index pipelines the service seeds at start: their stage types, and that documents
 * sent through them reach a test collection. The collection is created once for the class and
 * deleted after it. find() flushes the service's buffers and commits before it selects, so a
 * document indexed just before is visible to the query.
 */
package com.ixsadex.apollojj.pipeline.index;

import static com.ixsadex.apollojj.ServiceHarness.call;
import static com.ixsadex.apollojj.ServiceHarness.get;
import static org.junit.Assert.assertEquals;

import com.ixsadex.apollojj.ServiceHarness;

import org.codehaus.jackson.JsonNode;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The pipelines DefaultIndexPipelineRegistrar and DefaultMetricPipelineRegistrar seed at start. */
public class DefaultPipelinesTest {
  /**
   * Name returned by the harness for the "seedtest" collection, used in every index and select
   * path.
   */
  private static String collection;

  @BeforeClass
  public static void createCollection() throws Throwable {
    collection = ServiceHarness.createCollection("seedtest", "default");
  }

  @AfterClass
  public static void deleteCollection() throws Throwable {
    ServiceHarness.deleteCollection(collection);
  }

  /**
   * Flushing the buffers alone does not make the document searchable; the commit afterwards opens
   * it to the select.
   */
  private static JsonNode find(String id) throws Exception {
    // the signals' Solr stage buffers its documents
    assertEquals(204, call("PUT", "/v1/system/buffers", null).status);
    get("/v1/solr/" + collection + "/update?commit=true");
    return get("/v1/solr/" + collection + "/select?wt=json&q=id:" + id).json().get("response").get("docs").get(0);
  }

  @Test
  public void seededPipelinesHaveTheirStages() throws Exception {
    // Each row pairs a pipeline id with its stage types written as "[type, type]".
    String[][] pipelines = {
        {"default", "[solr-index]"},
        {"signals_ingest", "[signal-formatter, field-mapping, solr-index]"},
        {"aggr_default", "[solr-index]"},
        {"aggr_rollup", "[solr-index]"},
        {"system_metrics.pipeline", "[solr-index]"}};
    for (String[] pipeline : pipelines) {
      StringBuilder types = new StringBuilder();
      for (JsonNode stage : get("/v1/index-pipelines/" + pipeline[0]).json().get("stages")) {
        // The first type is preceded by "[" and each later one by ", ", so signals_ingest yields
        // "[signal-formatter, field-mapping, solr-index" before the closing bracket is added.
        types.append(types.length() == 0 ? "[" : ", ").append(stage.get("type").getTextValue());
      }
      // The pipeline id is the failure message, which names the pipeline that differs.
      assertEquals(pipeline[0], pipeline[1], types.append("]").toString());
    }
  }

  @Test
  public void signalThroughSignalsIngestLandsWithTheMappedFieldNames() throws Exception {
    assertEquals(200, call("POST", "/v1/index-pipelines/signals_ingest/collections/" + collection + "/index",
        "{\"id\":\"sig1\",\"type\":\"click\",\"timestamp\":\"2020-01-02T03:04:05Z\","
            + "\"params\":{\"page\":3,\"query\":\"Ipod\",\"docId\":\"d9\"}}").status);
    // The expected fields show the mapping: params.page becomes the text "3" in params.page_s, the
    // query is lowercased into query_s and query_t with the original kept in query_orig_s, docId
    // becomes doc_id_s, and count_i and flag_s are added.
    JsonNode signal = find("sig1");
    assertEquals("click", signal.get("type_s").getTextValue());
    assertEquals("2020-01-02T03:04:05Z", signal.get("timestamp_dt").getTextValue());
    assertEquals("3", signal.get("params.page_s").getTextValue());
    assertEquals("ipod", signal.get("query_s").getTextValue());
    assertEquals("ipod", signal.get("query_t").getTextValue());
    assertEquals("Ipod", signal.get("query_orig_s").getTextValue());
    assertEquals("d9", signal.get("doc_id_s").getTextValue());
    assertEquals(1, signal.get("count_i").getIntValue());
    assertEquals("event", signal.get("flag_s").getTextValue());
  }

  @Test
  public void aggregationAndMetricsPipelinesIndexTheirDocuments() throws Exception {
    for (String pipeline : new String[]{"aggr_default", "aggr_rollup", "system_metrics.pipeline"}) {
      // The document id is the pipeline id with dots replaced by underscores, for example
      // system_metrics_pipeline, and find() queries by that id.
      String id = pipeline.replace('.', '_');
      assertEquals(200, call("POST", "/v1/index-pipelines/" + pipeline + "/collections/" + collection + "/index",
          "{\"id\":\"" + id + "\",\"count_i\":2}").status);
      assertEquals(pipeline, 2, find(id).get("count_i").getIntValue());
    }
  }
}
