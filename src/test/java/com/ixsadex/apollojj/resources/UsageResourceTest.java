/*
 * Checks the usage counters and reports. A PUT adds the number in its body to a named counter, a
 * GET reads the counter back, and the usage listing reports each metric with a name, a type and a
 * value. The reported cluster id is compared with the one stored in ZooKeeper. A collection
 * holding two posted documents checks the Solr figures in the cluster-wide report. Counter names
 * carry a "usagetest." prefix.
 */
package com.ixsadex.apollojj.resources;

import static com.ixsadex.apollojj.ServiceHarness.call;
import static com.ixsadex.apollojj.ServiceHarness.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollojj.ServiceHarness;
import com.ixsadex.apollojj.ServiceHarness.Answer;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.codehaus.jackson.JsonNode;
import org.junit.Test;

public class UsageResourceTest {

  @Test
  public void countersAreIncrementedListedAndReportedWithTheClusterId() throws Exception {
    assertEquals(204, call("PUT", "/v1/usage/counters/usagetest.docs", "5").status);
    assertEquals(204, call("PUT", "/v1/usage/counters/usagetest.docs", "2").status);
    assertEquals(204, call("PUT", "/v1/usage/counters/usagetest.rate", "3").status);
    // 5 + 2 = 7, so a PUT increments the counter rather than replacing it.
    assertEquals("7", get("/v1/usage/counters/usagetest.docs").body);
    assertTrue(get("/v1/usage/counters").body.contains("\"usagetest.docs\""));

    Map<String, JsonNode> local = new HashMap<>();
    // The report is an array of metric objects; keying them by name makes lookups independent of
    // order.
    for (JsonNode metric : get("/v1/usage?local=true").json()) {
      local.put(metric.get("name").getTextValue(), metric);
    }
    assertEquals("GAUGE", local.get("usagetest.docs").get("type").getTextValue());
    assertEquals(7, local.get("usagetest.docs").get("value").getIntValue());
    assertEquals("RATE", local.get("usagetest.rate").get("type").getTextValue());

    try (CuratorFramework zk = CuratorFrameworkFactory.newClient(ServiceHarness.zkConnect, new RetryOneTime(100))) {
      zk.start();
      // The znode holds the id as UTF-8 bytes, compared with the plain-text body.
      String clusterId = new String(zk.getData().forPath("/lucid/cluster-id"), StandardCharsets.UTF_8);
      assertEquals(clusterId, get("/v1/usage/id").body);
    }
  }

  @Test
  public void incrementByANonNumberIsABadRequest() throws Exception {
    assertEquals(204, call("PUT", "/v1/usage/counters/usagetest.bad", "4").status);
    // A JSON string is refused even when quoted; the message shows it without quotes.
    Answer word = call("PUT", "/v1/usage/counters/usagetest.bad", "\"abc\"");
    assertEquals(400, word.status);
    assertEquals("Payload should be a number, but it's 'abc'", word.json().get("message").getTextValue());
    // A fraction is refused too, so only whole numbers are accepted.
    assertEquals(400, call("PUT", "/v1/usage/counters/usagetest.bad", "1.5").status);
    // The refused increments leave the earlier 4 unchanged.
    assertEquals("4", get("/v1/usage/counters/usagetest.bad").body);
  }

  @Test
  public void clusterUsageHoldsTheSolrFigures() throws Throwable {
    String collection = ServiceHarness.createCollection("usagetest", "default");
    try {
      String docs = "[{\"id\":\"u1\"},{\"id\":\"u2\"}]";
      assertEquals(200, call("POST", "/v1/solr/" + collection + "/update?commit=true", docs).status);
      Map<String, JsonNode> usage = new HashMap<>();
      // Without local=true the report also carries the Solr figures.
      for (JsonNode metric : get("/v1/usage").json()) {
        usage.put(metric.get("name").getTextValue(), metric);
      }
      // Other tests may add clusters, so the expected figure is the size of the live cluster
      // listing.
      assertEquals(get("/v1/searchCluster").json().size(), usage.get("solr.clusters").get("value").getIntValue());
      assertTrue(usage.get("solr.nodes").get("value").getIntValue() >= 1);
      assertTrue(usage.get("solr.collections").get("value").getIntValue() >= 1);
      // At least the two documents posted here across all collections, while solr.docs.data must
      // be exactly 2.
      assertTrue(usage.get("solr.docs").get("value").getIntValue() >= 2);
      assertEquals(2, usage.get("solr.docs.data").get("value").getIntValue());
      assertEquals("RATE", usage.get("solr.search.data.requests.rate").get("type").getTextValue());
    } finally {
      ServiceHarness.deleteCollection(collection);
    }
  }
}
