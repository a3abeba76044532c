/*
 * Covers the system endpoints: ping, teapot, version, status, the thread dump, metric listings by
 * prefix and by name, flushing the search-cluster update buffers, and the logging test call. The
 * metric tests make a request first so that the timer they read has a count. The call-count test
 * compares a count read before and after a single call. The buffer test gets the
 * BufferingSolrServer for a collection from the running service's injector, adds a document to it
 * directly, and then flushes through REST.
 */
package com.ixsadex.apollojj.resources;

import static com.ixsadex.apollojj.ServiceHarness.call;
import static com.ixsadex.apollojj.ServiceHarness.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollojj.ServiceHarness;
import com.ixsadex.apollojj.component.BufferingSolrServer;
import com.ixsadex.apollojj.component.SearchClusterComponent;

import java.util.UUID;

import org.apache.solr.common.SolrInputDocument;
import org.codehaus.jackson.JsonNode;
import org.junit.Test;

public class SystemResourceTest {
  /**
   * Class name of the search-cluster store; a timer's name is this prefix plus the method, as
   * TIMER shows.
   */
  private static final String PREFIX = "com.ixsadex.apollojj.component.SearchClusterStore";
  private static final String TIMER = PREFIX + ".getItem";

  @Test
  public void pingTeapotVersionAndStatusAnswer() throws Exception {
    assertEquals("pong", get("/v1/system/ping").body);
    assertEquals(418, get("/v1/system/teapot").status);
    assertEquals("[\"short\", \"stout\"]", get("/v1/system/teapot").body);
    JsonNode versions = get("/v1/system/version").json();
    assertTrue(versions.has("system") && versions.has("searchCluster") && versions.has("solr"));
    // Status is polled until "ok" appears, since checks can still be pending right after start.
    assertEquals("ok", ServiceHarness.waitFor("/v1/system/status", "\"ok\"").json().get(0).get("status").getTextValue());
    assertTrue(get("/v1/system/threads").json().isArray());
  }

  @Test
  public void metricsAreNamedAndReadByPrefixOrByName() throws Exception {
    get("/v1/searchCluster/default"); // times the store's getItem
    JsonNode names = get("/v1/system/metricNames?prefix=" + PREFIX).json();
    assertTrue(names.get("timers").toString().contains("\"" + TIMER + "\""));
    // Every name of every kind must carry the prefix, which shows the listing filters rather than
    // merely includes.
    for (JsonNode kind : names) {
      for (JsonNode name : kind) {
        assertTrue(name.getTextValue(), name.getTextValue().startsWith(PREFIX));
      }
    }
    JsonNode timers = get("/v1/system/metrics?prefix=com.ixsadex.apollojj.component").json().get("metricRegistry")
        .get("timers");
    // The count is above zero because of the GET of the default cluster at the top of this test.
    assertTrue(timers.get(TIMER).get("count").getLongValue() > 0);
    JsonNode one = get("/v1/system/metric/" + TIMER).json().get("metricRegistry").get("timers");
    // A lookup by name answers that one timer and nothing else.
    assertEquals(1, one.size());
    assertTrue(one.has(TIMER));
    // the harness configures metrics.duration-unit
    assertEquals("MILLISECONDS", get("/v1/system/metric/" + TIMER).json().get("durationUnit").getTextValue());
  }

  @Test
  public void timedResourceMethodsCountTheirCalls() throws Exception {
    String timer = "com.ixsadex.apollojj.resources.ConfigurationResource.getProperty";
    JsonNode timers = get("/v1/system/metric/" + timer).json().get("metricRegistry").get("timers");
    // Read before the call, so the check is a difference of exactly one whatever earlier tests
    // did.
    long count = timers.get(timer).get("count").getLongValue();
    get("/v1/configurations/curator.zk.connect");
    timers = get("/v1/system/metric/" + timer).json().get("metricRegistry").get("timers");
    assertEquals(count + 1, timers.get(timer).get("count").getLongValue());
    // A timer for another method of the same resource is listed as well.
    assertTrue(get("/v1/system/metricNames").json().get("timers").toString()
        .contains("\"com.ixsadex.apollojj.resources.ConfigurationResource.find\""));
  }

  @Test
  public void bufferedDocumentsAreSentWhenTheBuffersAreFlushed() throws Throwable {
    // a cluster whose buffers are sent only when flushed
    String cluster = "buffered-" + UUID.randomUUID();
    // A 600000 ms (ten-minute) flush interval keeps the periodic send out of the test.
    // bufferCommitWithin -1 is set as well, and the document is expected to be searchable only
    // after the explicit commit below.
    String json = "{\"id\":\"" + cluster + "\",\"cloud\":true,\"connectString\":\"127.0.0.1:2181/solr\","
        + "\"bufferFlushInterval\":600000,\"bufferCommitWithin\":-1}";
    assertEquals(200, call("POST", "/v1/searchCluster", json).status);
    String collection = ServiceHarness.createCollection("bufftest", cluster);
    try {
      BufferingSolrServer buffer =
          ServiceHarness.injector().getInstance(SearchClusterComponent.class).getBufferingSolrServer(collection);
      Thread.sleep(300); // past the new buffer's first periodic check, which sends at once (lastFlush starts at 0)
      SolrInputDocument doc = new SolrInputDocument();
      doc.addField("id", "b1");
      buffer.add(doc);
      // Before the flush the realtime get finds nothing; whitespace is stripped because Solr
      // pretty-prints the body.
      assertEquals("{\"doc\":null}", get("/v1/solr/" + collection + "/get?id=b1&wt=json").body.replaceAll("\\s", ""));
      // The PUT on buffers flushes them and answers 204 with no body.
      assertEquals(204, call("PUT", "/v1/system/buffers", null).status);
      // A commit makes the flushed document searchable.
      assertEquals(200, get("/v1/solr/" + collection + "/update?commit=true").status);
      assertEquals(1, get("/v1/solr/" + collection + "/select?q=id:b1&wt=json").json().get("response").get("numFound")
          .getIntValue());
    } finally {
      // The collection is deleted even if an assertion fails; the cluster stays registered.
      ServiceHarness.deleteCollection(collection);
    }
  }

  @Test
  public void loggingTestWithoutFlushAnswersNoContent() throws Exception {
    // With flush=false the message is only logged, and the answer is 204.
    assertEquals(204, call("PUT", "/v1/system/logging/test?message=systemtest&logLevel=WARN&flush=false", null).status);
  }
}
