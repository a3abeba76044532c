/*
 * Checks that the nodes endpoints list this instance's core services. start returns this
 * instance's base URL, which keys the upByHost map and prefixes each "up" URL. The hosts listing
 * holds the same address without its scheme.
 */
package com.ixsadex.apollojj.resources;

import static com.ixsadex.apollojj.ServiceHarness.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollojj.ServiceHarness;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;

public class NodesResourceTest {

  @Test
  public void upUpByHostAndHostsShowThisNodesServices() throws Exception {
    String base = ServiceHarness.start();
    JsonNode up = get("/v1/nodes/up").json();
    JsonNode byHost = get("/v1/nodes/upByHost").json().get(base);
    for (String service : new String[] {"configurations", "history", "introspect", "nodes", "usage"}) {
      // "up" maps each "name-v1" to a list of URLs, and the first must be this node's own, e.g.
      // base + "/v1/nodes".
      assertEquals(base + "/v1/" + service, up.get(service + "-v1").get(0).getTextValue());
      assertTrue(byHost.toString(), byHost.toString().contains("\"" + service + "-v1\""));
    }
    String hosts = get("/v1/nodes/hosts").body;
    assertTrue(hosts, hosts.contains("\"" + base.substring("http://".length()) + "\""));
  }
}
