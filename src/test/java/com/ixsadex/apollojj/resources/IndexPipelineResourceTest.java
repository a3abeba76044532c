/*
 * Tests index pipelines through REST. It covers the CRUD cycle with ETags and validation of every
 * stage with schema defaults. It also covers refresh rebuilding routes, and indexing JSON, vendor
 * and raw files through the pipeline into one shared collection. The last tests cover simulate and
 * debug runs and counters merged into the global MetricRegistry. The collection is created once
 * before all tests and deleted after them. post and select are the shared helpers for sending
 * documents and checking what Solr holds.
 */
package com.ixsadex.apollojj.resources;

import static com.ixsadex.apollojj.ServiceHarness.call;
import static com.ixsadex.apollojj.ServiceHarness.get;
import static com.ixsadex.apollojj.ServiceHarness.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollojj.ServiceHarness;
import com.ixsadex.apollojj.ServiceHarness.Answer;

import java.nio.charset.StandardCharsets;

import org.codehaus.jackson.JsonNode;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class IndexPipelineResourceTest {
  /**
   * Set once by createCollection and read by every test; it holds the name the harness returns.
   */
  private static String collection;

  @BeforeClass
  public static void createCollection() throws Throwable {
    collection = ServiceHarness.createCollection("ipltest", "default");
  }

  @AfterClass
  public static void deleteCollection() throws Throwable {
    ServiceHarness.deleteCollection(collection);
  }

  /** JSON given with ' for ". */
  private static String json(String quoted) {
    // Every single quote becomes a double quote, so the JSON literals cannot hold an apostrophe.
    // For example {'id':'a'} becomes {"id":"a"}.
    return quoted.replace('\'', '"');
  }

  private static Answer post(String pipeline, String action, String query, String contentType, String body)
      throws Exception {
    // The query argument is either empty or begins with "?". For example, action "index" with
    // "?simulate=true" posts to .../collections/<collection>/index?simulate=true.
    return send("POST", "/v1/index-pipelines/" + pipeline + "/collections/" + collection + "/" + action + query,
        body.getBytes(StandardCharsets.UTF_8), "Content-Type", contentType);
  }

  private static JsonNode select(String query) throws Exception {
    get("/v1/solr/" + collection + "/update?commit=true");
    // The commit before the query makes freshly indexed documents visible. Sorting by id asc gives
    // a stable order for index-based checks, such as j1 before j2.
    return get("/v1/solr/" + collection + "/select?wt=json&sort=id+asc&q=" + query).json().get("response");
  }

  @Test
  public void pipelineIsCreatedListedReadUpdatedAndDeletedUnderItsETag() throws Exception {
    // No id is given, so the server assigns one, which is read from the response. A new pipeline
    // starts at ETag W/"0".
    Answer created = call("POST", "/v1/index-pipelines", json("{'stages':[{'type':'index-logging'}]}"));
    assertEquals(200, created.status);
    assertEquals("W/\"0\"", created.header("ETag"));
    String id = created.json().get("id").getTextValue();
    assertTrue(get("/v1/index-pipelines").body.contains("\"id\":\"" + id + "\""));
    Answer read = get("/v1/index-pipelines/" + id);
    assertEquals("W/\"0\"", read.header("ETag"));
    assertEquals(created.json(), read.json());

    Answer updated = call("PUT", "/v1/index-pipelines/" + id, json("{'stages':[{'type':'solr-index'}]}"),
        "If-Match", read.header("ETag"));
    assertEquals(200, updated.status);
    assertEquals("W/\"1\"", updated.header("ETag"));
    assertEquals("solr-index", get("/v1/index-pipelines/" + id).json().get("stages").get(0).get("type").getTextValue());
    // A body whose id differs from the id in the path is rejected with 400.
    assertEquals(400, call("PUT", "/v1/index-pipelines/" + id, json("{'id':'other','stages':[]}")).status);

    // The delete carries the current ETag W/"1". A second delete of the same id then returns 404.
    assertEquals(204, call("DELETE", "/v1/index-pipelines/" + id, null, "If-Match", "W/\"1\"").status);
    assertEquals(404, get("/v1/index-pipelines/" + id).status);
    assertEquals(404, call("DELETE", "/v1/index-pipelines/" + id, null).status);
  }

  @Test
  public void everyStageIsValidatedAndGetsItsSchemaDefaults() throws Exception {
    // The regex "(" does not compile, so the whole pipeline is rejected with "invalid.regex", even
    // though its first stage is valid.
    Answer badRegex = call("POST", "/v1/index-pipelines", json("{'id':'ipl-bad','stages':[{'type':'index-logging'},"
        + "{'type':'regex-filter','filters':[{'sourceField':'a','pattern':'('}]}]}"));
    assertEquals(400, badRegex.status);
    assertEquals("invalid.regex", badRegex.json().get("validationErrors").get(0).get("error").getTextValue());
    // A capture group of -1 is reported against the field path "rules[0].group". After both
    // failures nothing exists under ipl-bad.
    Answer badGroup = call("PUT", "/v1/index-pipelines/ipl-bad", json("{'stages':[{'type':'regex-extractor',"
        + "'rules':[{'source':['a'],'target':'b','pattern':'x','group':-1}]}]}"));
    assertEquals(400, badGroup.status);
    assertEquals("rules[0].group", badGroup.json().get("validationErrors").get(0).get("field").getTextValue());
    assertEquals(404, get("/v1/index-pipelines/ipl-bad").status);

    JsonNode stored = call("POST", "/v1/index-pipelines",
        json("{'stages':[{'type':'short-filter','filters':[{'sourceField':'a'}]}]}")).json();
    // The short-filter was stored without a length and gets the schema default of 3.
    assertEquals(3, stored.get("stages").get(0).get("filters").get(0).get("length").getIntValue());
  }

  @Test
  public void refreshRebuildsTheRouteOfAChangedPipeline() throws Exception {
    // %s is the target field, so the same document shows which version of the pipeline handled it.
    String set = "{'stages':[{'type':'field-mapping','mappings':[{'source':'v','target':'%s','operation':'set'}]}]}";
    ServiceHarness.putPipeline("ipl-refresh", json(String.format(set, "one")));
    assertTrue(post("ipl-refresh", "index", "", "application/json", "{\"id\":\"r\"}").body.contains("\"one\""));
    call("PUT", "/v1/index-pipelines/ipl-refresh", json(String.format(set, "two")));
    // The stored pipeline now targets "two", but indexing still gives "one" because the route
    // built earlier is reused until a refresh.
    assertTrue(post("ipl-refresh", "index", "", "application/json", "{\"id\":\"r\"}").body.contains("\"one\""));

    // Refresh rebuilds the route from the stored definition, after which output shows "two".
    // Refreshing an unknown pipeline gives 404.
    assertEquals(204, call("PUT", "/v1/index-pipelines/ipl-refresh/refresh", null).status);
    assertTrue(post("ipl-refresh", "index", "", "application/json", "{\"id\":\"r\"}").body.contains("\"two\""));
    assertEquals(404, call("PUT", "/v1/index-pipelines/nosuch/refresh", null).status);

    // a camel stage's return route is replaced by a refresh and removed with its pipeline
    String camel = json("{'stages':[{'type':'camel','escapeUri':'direct:ipl-escape','returnUri':'direct:ipl-return'},"
        + "{'type':'field-mapping','mappings':[{'source':'a','target':'b'}]}]}");
    ServiceHarness.putPipeline("ipl-camel", camel);
    assertEquals(204, call("PUT", "/v1/index-pipelines/ipl-camel/refresh", null).status);
    assertEquals(204, call("DELETE", "/v1/index-pipelines/ipl-camel", null).status);
    // Re-creating the pipeline after its delete and refreshing it again both succeed. That shows
    // the old return route did not block the new one.
    assertEquals(200, ServiceHarness.putPipeline("ipl-camel", camel).status);
    assertEquals(204, call("PUT", "/v1/index-pipelines/ipl-camel/refresh", null).status);
  }

  @Test
  public void jsonDocumentsPassTheStagesIntoTheCollection() throws Exception {
    // The response echoes the processed documents in input order, with j1 first.
    Answer indexed = post("default", "index", "", "application/json",
        json("[{'id':'j1','title_s':'hello','tags_ss':['a','b']},{'id':'j2','title_s':'world'}]"));
    assertEquals(200, indexed.status);
    assertEquals("j1", indexed.json().get(0).get("id").getTextValue());
    JsonNode found = select("id:j*");
    assertEquals(2, found.get("numFound").getIntValue());
    // A JSON array value stays multi-valued in Solr.
    assertEquals("[\"a\",\"b\"]", found.get("docs").get(0).get("tags_ss").toString());
  }

  @Test
  public void vendorDocumentsCarryTheirFieldsAndCommands() throws Exception {
    // echo=false gives 204 with no body. The two tag_ss fields become one multi-valued field, and
    // the commit command makes v1 visible without the commit in select.
    Answer indexed = post("default", "index", "?echo=false", "application/vnd.ixsadex-document",
        json("{'id':'v1','fields':[{'name':'tag_ss','value':'x'},{'name':'tag_ss','value':'y'}],"
            + "'commands':[{'name':'commit'}]}"));
    assertEquals(204, indexed.status);
    JsonNode found = get("/v1/solr/" + collection + "/select?wt=json&q=id:v1").json().get("response");
    assertEquals("[\"x\",\"y\"]", found.get("docs").get(0).get("tag_ss").toString());
  }

  @Test
  public void rawFilesAreParsedByTikaIntoDocuments() throws Exception {
    // Each CSV data row becomes its own document, so two rows give two documents.
    JsonNode rows = post("default", "index", "", "text/csv", "name_s,city_s\nann,paris\nbob,rome\n").json();
    assertEquals(2, rows.size());
    // Child ids are the parent id plus "#" and the row number. If the first id is "X#0", the
    // parent is "X" and the second must be "X#1".
    String parent = rows.get(0).get("id").getTextValue().replace("#0", "");
    assertEquals(parent + "#1", rows.get(1).get("id").getTextValue());
    JsonNode html = post("default", "index", "", "text/html",
        "<html><head><title>Raw page</title></head><body><p>parsed text</p></body></html>").json().get(0);

    JsonNode found = select("city_s:rome");
    assertEquals("bob", found.get("docs").get(0).get("name_s").getTextValue());
    found = select("id:" + html.get("id").getTextValue());
    // The extracted body text ends with a newline from the paragraph.
    assertEquals("[\"parsed text\\n\"]", found.get("docs").get(0).get("body").toString());
    assertEquals("[\"Raw page\"]", found.get("docs").get(0).get("title").toString());

    // Bytes under a content type no parser handles are refused with 415.
    Answer unsupported = send("POST", "/v1/index-pipelines/default/collections/" + collection + "/index",
        new byte[]{0, 1, 2, (byte) 0xff}, "Content-Type", "application/x-unknown");
    assertEquals(415, unsupported.status);
  }

  @Test
  public void simulateRunsTheStagesButSkipsTheSolrWrite() throws Exception {
    Answer simulated = post("default", "index", "?simulate=true", "application/json", "{\"id\":\"s1\",\"a_s\":\"x\"}");
    assertEquals(200, simulated.status);
    // A simulated run still returns the staged documents with their fields. The select below finds
    // 0 matches, so nothing reached Solr.
    assertEquals("a_s", simulated.json().get(0).get("fields").get(0).get("name").getTextValue());
    assertEquals(0, select("id:s1").get("numFound").getIntValue());
  }

  @Test
  public void aContextCounterIsAddedToTheGlobalOneOnce() throws Exception {
    // After the quote swap, \\' in the Java text becomes an escaped quote in the JSON. The script
    // therefore calls counter("ipl.seen"), increments it for each document and returns doc
    // unchanged.
    ServiceHarness.putPipeline("ipl-count", json("{'stages':[{'type':'javascript-index','script':"
        + "'_context.getMetrics().counter(\\'ipl.seen\\').inc(); doc'},{'type':'index-logging'}]}"));
    assertEquals(200, post("ipl-count", "index", "?simulate=true", "application/json", "{\"id\":\"c1\"}").status);
    // The global counter reads exactly 1 after one document. This relies on no other code using
    // "ipl.seen" in the shared registry.
    assertEquals(1, ServiceHarness.injector().getInstance(MetricRegistry.class).counter("ipl.seen").getCount());
  }

  @Test
  public void unknownPipelineOrCollectionIsNotFound() throws Exception {
    // Both index and debug return 404, whether the pipeline or the collection is the unknown one.
    for (String action : new String[]{"index", "debug"}) {
      assertEquals(404, send("POST", "/v1/index-pipelines/nosuch/collections/" + collection + "/" + action,
          "[]".getBytes(StandardCharsets.UTF_8)).status);
      assertEquals(404, send("POST", "/v1/index-pipelines/default/collections/nosuch/" + action,
          "[]".getBytes(StandardCharsets.UTF_8)).status);
    }
  }

  @Test
  public void debugReturnsEachStagesDocumentsAndErrors() throws Exception {
    // Stage "map" moves field a to b_s. Stage "js" throws "boom" for the document with id "bad"
    // and passes the others through.
    ServiceHarness.putPipeline("ipl-debug", json("{'stages':[{'type':'field-mapping','id':'map','mappings':"
        + "[{'source':'a','target':'b_s','operation':'move'}]},{'type':'javascript-index','id':'js',"
        + "'script':'if (doc.getId() == \\'bad\\') throw \\'boom\\'; doc'}]}"));
    String documents = json("[{'id':'ok','a':'1'},{'id':'bad','a':'2'}]");
    JsonNode debug = post("ipl-debug", "debug", "?simulate=true", "application/json", documents).json();
    assertEquals(2, debug.get("stages").size());
    // Output has one entry per stage in order. The map stage received both documents, and the
    // second shows the moved field b_s.
    JsonNode map = debug.get("output").get(0);
    assertEquals("map", map.get("stageId").getTextValue());
    assertEquals(2, map.get("docs").size());
    assertEquals("b_s", map.get("docs").get(1).get("fields").get(0).get("name").getTextValue());
    JsonNode js = debug.get("output").get(1);
    // The js stage reports the error and passes on only the "ok" document.
    assertTrue(js.get("error").getTextValue().startsWith("boom"));
    assertEquals(1, js.get("docs").size());
    assertEquals("ok", js.get("docs").get(0).get("id").getTextValue());

    Answer failed = post("ipl-debug", "index", "?simulate=true", "application/json", documents);
    // Unlike debug, a stage error during index fails the whole request with 500, and the message
    // includes the script's error.
    assertEquals(500, failed.status);
    assertTrue(failed.body, failed.json().get("message").getTextValue().contains("boom"));
  }
}
