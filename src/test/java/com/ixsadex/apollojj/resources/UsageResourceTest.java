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
    assertEquals("7", get("/v1/usage/counters/usagetest.docs").body);
    assertTrue(get("/v1/usage/counters").body.contains("\"usagetest.docs\""));

    Map<String, JsonNode> local = new HashMap<>();
    for (JsonNode metric : get("/v1/usage?local=true").json()) {
      local.put(metric.get("name").getTextValue(), metric);
    }
    assertEquals("GAUGE", local.get("usagetest.docs").get("type").getTextValue());
    assertEquals(7, local.get("usagetest.docs").get("value").getIntValue());
    assertEquals("RATE", local.get("usagetest.rate").get("type").getTextValue());

    try (CuratorFramework zk = CuratorFrameworkFactory.newClient(ServiceHarness.zkConnect, new RetryOneTime(100))) {
      zk.start();
      String clusterId = new String(zk.getData().forPath("/lucid/cluster-id"), StandardCharsets.UTF_8);
      assertEquals(clusterId, get("/v1/usage/id").body);
    }
  }

  @Test
  public void incrementByANonNumberIsABadRequest() throws Exception {
    assertEquals(204, call("PUT", "/v1/usage/counters/usagetest.bad", "4").status);
    Answer word = call("PUT", "/v1/usage/counters/usagetest.bad", "\"abc\"");
    assertEquals(400, word.status);
    assertEquals("Payload should be a number, but it's 'abc'", word.json().get("message").getTextValue());
    assertEquals(400, call("PUT", "/v1/usage/counters/usagetest.bad", "1.5").status);
    assertEquals("4", get("/v1/usage/counters/usagetest.bad").body);
  }
}
