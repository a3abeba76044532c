/*
 * Tests the index-stage REST API. It covers the schema map, with one schema per stage type, and
 * the CRUD cycle for stored stage instances with ETags and type filtering. It also covers trying a
 * stored stage on documents against the shared collection, and the per-type metrics for timers and
 * meters. The collection is created once before the tests and removed after them.
 */
package com.ixsadex.apollojj.resources;

import static com.ixsadex.apollojj.ServiceHarness.call;
import static com.ixsadex.apollojj.ServiceHarness.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollojj.ServiceHarness;
import com.ixsadex.apollojj.ServiceHarness.Answer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class IndexStageResourceTest {
  /**
   * %d is the minimum length. For example, String.format(SHORT, 4) gives a short-filter on field t
   * with length 4.
   */
  private static final String SHORT = "{\"type\":\"short-filter\",\"filters\":[{\"sourceField\":\"t\",\"length\":%d}]}";
  private static String collection;

  @BeforeClass
  public static void createCollection() throws Throwable {
    collection = ServiceHarness.createCollection("istagetest", "default");
  }

  @AfterClass
  public static void deleteCollection() throws Throwable {
    ServiceHarness.deleteCollection(collection);
  }

  @Test
  public void everyStageTypeHasASchema() throws Exception {
    JsonNode schemas = get("/v1/index-stages/schema").json();
    List<String> types = new ArrayList<>();
    for (Iterator<String> names = schemas.getFieldNames(); names.hasNext(); ) {
      types.add(names.next());
    }
    // sort(null) uses natural String order, so the list can be compared with the alphabetical list
    // of the 18 expected types.
    types.sort(null);
    assertEquals(Arrays.asList("apollo", "camel", "exclusion-filter", "field-mapping", "html-transform",
        "index-logging", "indexing-rpc", "javascript-index", "lookup-extractor", "multivalue-resolver",
        "nlp-extractor", "regex-extractor", "regex-filter", "short-filter", "signal-formatter", "solr-index",
        "tika-parser", "xml-transform"), types);
    for (String type : types) {
      JsonNode schema = get("/v1/index-stages/schema/" + type).json();
      assertEquals(schemas.get(type), schema);
      // Each per-type schema equals its entry in the full map, and the default of its "type"
      // property is the type's own name.
      assertEquals(type, schema.get("properties").get("type").get("default").getTextValue());
    }
    assertEquals(404, get("/v1/index-stages/schema/nosuch").status);
  }

  @Test
  public void instancesAreCreatedReadUpdatedListedAndDeleted() throws Exception {
    Answer created = call("POST", "/v1/index-stages/instances",
        "{\"type\":\"regex-extractor\",\"rules\":[{\"source\":[\"a\"],\"target\":\"b\",\"pattern\":\"x\"}]}");
    assertEquals(200, created.status);
    assertEquals("W/\"0\"", created.header("ETag"));
    // The regex-extractor rule was sent without a group and is stored with the default 0.
    assertEquals(0, created.json().get("rules").get(0).get("group").getIntValue());
    assertEquals(created.json(), get("/v1/index-stages/instances/" + created.json().get("id").getTextValue()).json());

    // A PUT to an unused id creates the instance with 200 and starts it at ETag W/"0".
    Answer put = call("PUT", "/v1/index-stages/instances/istage-short", String.format(SHORT, 4));
    assertEquals(200, put.status);
    Answer read = get("/v1/index-stages/instances/istage-short");
    assertEquals("istage-short", read.json().get("id").getTextValue());
    assertEquals("W/\"0\"", read.header("ETag"));
    Answer updated = call("PUT", "/v1/index-stages/instances/istage-short", String.format(SHORT, 2),
        "If-Match", read.header("ETag"));
    assertEquals("W/\"1\"", updated.header("ETag"));
    // The update with If-Match moves the ETag to W/"1" and stores the new length of 2.
    assertEquals(2, updated.json().get("filters").get(0).get("length").getIntValue());
    // A body id that differs from the path id is rejected with 400.
    assertEquals(400, call("PUT", "/v1/index-stages/instances/istage-short",
        "{\"id\":\"other\",\"type\":\"short-filter\",\"filters\":[]}").status);

    // The type filter lists only short-filter instances, so the regex-extractor made above is
    // absent there. It appears in the unfiltered list.
    String shortFilters = get("/v1/index-stages/instances?type=short-filter").body;
    assertTrue(shortFilters.contains("\"istage-short\""));
    assertFalse(shortFilters.contains("regex-extractor"));
    assertTrue(get("/v1/index-stages/instances").body.contains("regex-extractor"));

    // The delete carries the current ETag W/"1". A second delete then returns 404.
    assertEquals(204, call("DELETE", "/v1/index-stages/instances/istage-short", null, "If-Match", "W/\"1\"").status);
    assertEquals(404, get("/v1/index-stages/instances/istage-short").status);
    assertEquals(404, call("DELETE", "/v1/index-stages/instances/istage-short", null).status);
  }

  @Test
  public void storedStageIsTriedOnDocuments() throws Exception {
    call("PUT", "/v1/index-stages/instances/istage-try", String.format(SHORT, 3));
    Answer tried = call("POST", "/v1/index-stages/instances/istage-try/" + collection + "/test",
        "[{\"id\":\"d1\",\"t\":\"ab\"},{\"id\":\"d2\",\"t\":\"abc\"}]");
    assertEquals(200, tried.status);
    // With length 3, "ab" (2 characters) is removed, leaving d1 with no fields, while "abc" (3
    // characters) is kept for d2.
    assertEquals(0, tried.json().get(0).get("fields").size());
    assertEquals("abc", tried.json().get(1).get("fields").get(0).get("value").getTextValue());
    // An unknown stage and an unknown collection each give 404.
    assertEquals(404, call("POST", "/v1/index-stages/instances/nosuch/" + collection + "/test", "[]").status);
    assertEquals(404, call("POST", "/v1/index-stages/instances/istage-try/nosuch/test", "[]").status);
  }

  @Test
  public void typeMetricsListTheTimersAndMetersOfItsStages() throws Exception {
    ServiceHarness.putPipeline("istage-metered",
        "{\"stages\":[{\"type\":\"multivalue-resolver\",\"id\":\"metered\"}]}");
    // Indexing one document through the pipeline gives the stage type's metrics at least one
    // count.
    call("POST", "/v1/index-pipelines/istage-metered/collections/" + collection + "/index", "{\"id\":\"m\"}");
    JsonNode metrics = get("/v1/index-stages/multivalue-resolver/metrics").json();
    // Metric names follow stages.index.<type>.ok for the type as a whole and
    // stages.index.<type>.<stage id>.process for each stage.
    assertTrue(metrics.toString(), metrics.get("stages.index.multivalue-resolver.ok").get("count").getLongValue() > 0);
    assertTrue(metrics.get("stages.index.multivalue-resolver.metered.process").get("count").getLongValue() > 0);
    // No listed metric name contains ".stage.".
    for (Iterator<String> names = metrics.getFieldNames(); names.hasNext(); ) {
      assertFalse(names.next().contains(".stage."));
    }
  }
}
