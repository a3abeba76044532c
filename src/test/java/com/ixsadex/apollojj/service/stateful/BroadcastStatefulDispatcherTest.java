/*
 * Checks that a service's /status answer gathers one entry per registered instance, each holding a
 * node and a status. The second test registers two more "usage-v1" instances in the Curator
 * service discovery under the "lucid" namespace. One is backed by an in-process HttpServer that
 * answers a warning and echoes the forwarded header. The other points at a port where nothing
 * listens. The answer is then expected to hold ok, warning and error side by side. statusByNode
 * turns an answer into a map from node to status.
 */
package com.ixsadex.apollojj.service.stateful;

import static org.junit.Assert.assertEquals;

import com.ixsadex.apollojj.ServiceHarness;
import com.ixsadex.apollojj.common.models.ResourceDescriptor;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.x.discovery.ServiceDiscovery;
import org.apache.curator.x.discovery.ServiceDiscoveryBuilder;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.UriSpec;
import org.codehaus.jackson.JsonNode;
import org.junit.Test;

public class BroadcastStatefulDispatcherTest {

  @Test
  public void everyCoreServiceIsOkOnceRegistered() throws Exception {
    String base = ServiceHarness.start();
    for (String service : new String[] {"configurations", "history", "introspect", "nodes", "usage"}) {
      Map<String, String> statuses = statusByNode(ServiceHarness.get("/v1/" + service + "/status").json());
      // This instance's own entry is keyed by its service URL, e.g. base + "/v1/usage".
      assertEquals(service, "ok", statuses.get(base + "/v1/" + service));
    }
  }

  @Test
  public void statusGathersTheOtherInstancesAnswersAndFailures() throws Exception {
    String base = ServiceHarness.start();
    HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    other.createContext("/v1/usage/status", exchange -> {
      // The header's value is echoed into the node name, which shows what the dispatcher sent
      // along with the forwarded request.
      String forwarded = exchange.getRequestHeaders().getFirst(BroadcastStatefulDispatcher.FORWARDED_HEADER);
      byte[] body = ("[{\"status\":\"warning\",\"node\":\"other, forwarded " + forwarded + "\"}]")
          .getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "application/json");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    int deadPort;
    // An ephemeral loopback port is bound and closed at once, which leaves a port with nothing
    // listening.
    try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
      deadPort = socket.getLocalPort();
    }
    other.start();
    try (CuratorFramework zk = CuratorFrameworkFactory.newClient(ServiceHarness.zkConnect, new RetryOneTime(100))) {
      zk.start();
      // Same namespace and base path as the service's own discovery, so the dispatcher finds these
      // instances.
      try (ServiceDiscovery<ResourceDescriptor> discovery = ServiceDiscoveryBuilder.builder(ResourceDescriptor.class)
          .client(zk.usingNamespace("lucid")).basePath("/services").build()) {
        discovery.start();
        discovery.registerService(usageInstance(other.getAddress().getPort()));
        discovery.registerService(usageInstance(deadPort));
        String deadUrl = "http://127.0.0.1:" + deadPort + "/v1/usage/status";
        // Polls until the answer lists the dead instance, i.e. until the new registrations have
        // been seen.
        Map<String, String> statuses = statusByNode(ServiceHarness.waitFor("/v1/usage/status", deadUrl).json());
        assertEquals("ok", statuses.get(base + "/v1/usage"));
        // The forwarded header arrived with the value "true".
        assertEquals("warning", statuses.get("other, forwarded true"));
        // The unreachable instance is reported as an error under its status URL.
        assertEquals("error", statuses.get(deadUrl));
        // Exactly three entries: this instance and the two registered here.
        assertEquals(statuses.toString(), 3, statuses.size());
      }
    } finally {
      other.stop(0);
    }
  }

  private static ServiceInstance<ResourceDescriptor> usageInstance(int port) throws Exception {
    return ServiceInstance.<ResourceDescriptor>builder().name("usage-v1").address("127.0.0.1").port(port)
        .payload(new ResourceDescriptor("other", "/v1/usage", "/v1", Collections.emptyList()))
        .uriSpec(new UriSpec("{scheme}://{address}:{port}/v1/usage")).build();
  }

  private static Map<String, String> statusByNode(JsonNode statuses) {
    Map<String, String> byNode = new HashMap<>();
    for (JsonNode status : statuses) {
      // A repeated node name would overwrite the earlier entry, so the size check also shows the
      // names are distinct.
      byNode.put(status.get("node").getTextValue(), status.get("status").getTextValue());
    }
    return byNode;
  }
}
