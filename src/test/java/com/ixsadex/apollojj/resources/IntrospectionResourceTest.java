/*
 * Checks the introspection endpoint through the harness's get helper. It compares the
 * registry-wide listing, keyed by service name plus a "-v1" suffix, with the local listing, keyed
 * by the bare name. The registry view gives URIs without the version prefix, while the local view
 * carries the full "/v1" paths. methodUris flattens a descriptor's "methods" array into its URI
 * strings for both views. Each test only reads from the running service.
 */
package com.ixsadex.apollojj.resources;

import static com.ixsadex.apollojj.ServiceHarness.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollojj.ServiceHarness.Answer;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;

public class IntrospectionResourceTest {
  /**
   * The five core services; each must appear in both the registry-wide and the local listing.
   */
  private static final String[] SERVICES = {"configurations", "history", "introspect", "nodes", "usage"};

  @Test
  public void describesRegisteredAndLocalServices() throws Exception {
    JsonNode all = get("/v1/introspect").json();
    JsonNode local = get("/v1/introspect?local=true").json();
    for (String service : SERVICES) {
      assertTrue(service, all.has(service + "-v1"));
      // Only names are compared, not whole descriptors, because the two views give different URIs
      // for the same service.
      assertEquals(all.get(service + "-v1").get("name"), local.get(service).get("name"));
    }
    JsonNode nodes = get("/v1/introspect/nodes-v1").json();
    // A single-service lookup answers the same descriptor as that service's entry in the full
    // listing.
    assertEquals(all.get("nodes-v1"), nodes);
    assertEquals(NodesResource.class.getName(), nodes.get("name").getTextValue());
    assertEquals("/nodes", nodes.get("uri").getTextValue());
    assertTrue(nodes.toString(), methodUris(nodes).contains("/nodes/upByHost"));
  }

  @Test
  public void unknownServiceIsNotFound() throws Exception {
    Answer unknown = get("/v1/introspect/nosuch-v1");
    assertEquals(404, unknown.status);
    assertEquals(404, unknown.json().get("httpStatus").getIntValue());
    assertEquals("Service 'nosuch-v1' not found", unknown.json().get("message").getTextValue());
    // Lookup wants the registered name with its version suffix, so the bare name "nodes" is not
    // found.
    assertEquals(404, get("/v1/introspect/nodes").status);
  }

  @Test
  public void localServicesCarryTheirOwnPaths() throws Exception {
    JsonNode nodes = get("/v1/introspect?local=true").json().get("nodes");
    assertEquals("/v1/nodes", nodes.get("uri").getTextValue());
    assertTrue(nodes.toString(), methodUris(nodes).contains("/v1/nodes/upByHost"));
  }

  private static List<String> methodUris(JsonNode descriptor) {
    List<String> uris = new ArrayList<>();
    // Expects a "methods" array; a descriptor without one makes get return null and the loop throw
    // a NullPointerException.
    for (JsonNode method : descriptor.get("methods")) {
      uris.add(method.get("uri").getTextValue());
    }
    return uris;
  }
}
