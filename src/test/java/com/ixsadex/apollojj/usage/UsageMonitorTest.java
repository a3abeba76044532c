/*
 * After start, the leader sends a server report and a cluster report as form-encoded bodies, which
 * the harness collects in usageReports, and this node holds the leader znode. The test-mode check
 * sets testMode, starts a monitor taken from the injector, and waits for its report to reach the
 * "logs" collection through logging flushes. It then shuts the monitor down and resets the
 * setting.
 */
package com.ixsadex.apollojj.usage;

import static com.ixsadex.apollojj.ServiceHarness.call;
import static com.ixsadex.apollojj.ServiceHarness.configure;
import static com.ixsadex.apollojj.ServiceHarness.get;
import static com.ixsadex.apollojj.ServiceHarness.injector;
import static com.ixsadex.apollojj.ServiceHarness.usageReports;
import static com.ixsadex.apollojj.ServiceHarness.waitForDoc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollojj.ServiceHarness;

import java.net.URLDecoder;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.codehaus.jackson.JsonNode;
import org.junit.Test;

/** The harness runs the service with usageMonitor=true, the first report 10 s after start, to its listener. */
public class UsageMonitorTest {

  @Test
  public void theLeaderReportsTheServerAndTheClusterFiguresToTheConfiguredAddress() throws Exception {
    ServiceHarness.start();
    // Polls for up to 900 × 100 ms = 90 s until both reports have arrived.
    for (int i = 0; i < 900 && usageReports.size() < 2; i++) {
      Thread.sleep(100);
    }
    // Exactly two reports, one server and one cluster; the next round is not due until a week
    // later.
    assertEquals(usageReports.toString(), 2, usageReports.size()); // then weekly
    Map<String, String> server = form(usageReports.get(0));
    Map<String, String> cluster = form(usageReports.get(1));
    String clusterId = get("/v1/usage/id").body;
    assertEquals(clusterId, server.get("uuid"));
    assertEquals("apollo", server.get("product"));
    // The field is sent with the literal text "null" when no value is set.
    assertEquals("null", server.get("git_sha")); // unset
    assertEquals(clusterId, cluster.get("uuid"));
    // One node, this test instance.
    assertEquals("1", cluster.get("nodes"));
    assertEquals("0", cluster.get("connectors.datasources"));
    assertTrue(Integer.parseInt(cluster.get("solr.clusters")) >= 1);

    try (CuratorFramework zk = CuratorFrameworkFactory.newClient(ServiceHarness.zkConnect, new RetryOneTime(100))) {
      zk.start();
      // A single child under the election path means one participant, this node.
      assertEquals(1, zk.getChildren().forPath("/lucid/leaders/UsageMonitor").size()); // this node, elected
    }
  }

  @Test
  public void inTestModeTheFiguresGoToTheLog() throws Exception {
    // The timestamp range leaves out log entries written before this test began.
    String since = Instant.now().toString();
    configure("usageMonitor.testMode", "true");
    UsageMonitor monitor = injector().getInstance(UsageMonitor.class); // as the leader makes its own
    monitor.start();
    try {
      String query = "class_t:\"com.ixsadex.apollojj.usage.reporter.LoggingMetricsReporter\" AND timestamp_dt:[" + since
          + " TO *] AND message_t:\"solr.clusters\"";
      JsonNode doc = null;
      for (int i = 0; i < 60 && doc == null; i++) {
        // Each round flushes the logging so buffered entries reach the "logs" collection before
        // the search.
        assertEquals(204, call("PUT", "/v1/system/logging/test?message=usagetest&flush=true", null).status);
        try {
          // waitForDoc throws AssertionError while nothing matches, and the loop tries again for
          // up to 60 rounds.
          doc = waitForDoc("logs", query, 1);
        } catch (AssertionError notYet) {
          // the first report comes 10 s after the start
        }
      }
      assertTrue(doc.get("message_t").getTextValue().startsWith("Metrics to report: [MetricValue{"));
    } finally {
      monitor.shutdown();
      // Reset even on failure, so later tests run with testMode false.
      configure("usageMonitor.testMode", "false");
    }
  }

  /**
   * Decodes "a=1&b=x%20y" into a=1 and b="x y". A split limit of 2 keeps any "=" inside a value,
   * and a pair without "=" throws on kv[1].
   */
  private static Map<String, String> form(String body) throws Exception {
    Map<String, String> map = new HashMap<>();
    for (String pair : body.split("&")) {
      String[] kv = pair.split("=", 2);
      map.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
    }
    return map;
  }
}
