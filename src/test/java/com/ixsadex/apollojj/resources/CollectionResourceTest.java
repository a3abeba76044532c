/*
 * Exercises the collections REST API end to end through ServiceHarness, whose call and get return
 * an Answer with status, body, headers and parsed JSON. Every test creates its own collection with
 * a random id through newCollection. Most tests delete it in a finally block with ?solr=true, so
 * the Solr collection goes too. The tests cover what creation builds: one shard, default profiles
 * and pipelines. They also cover overwrites guarded by If-Match and weak ETags, index profiles and
 * document stats, and feature callbacks sent to a local HttpServer. The last two check errors from
 * Solr and from deleting a search cluster that a collection still uses.
 */
package com.ixsadex.apollojj.resources;

import static com.ixsadex.apollojj.ServiceHarness.call;
import static com.ixsadex.apollojj.ServiceHarness.get;
import static com.ixsadex.apollojj.ServiceHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollojj.ServiceHarness;
import com.ixsadex.apollojj.ServiceHarness.Answer;
import com.ixsadex.apollojj.common.models.CallMethod;
import com.ixsadex.apollojj.common.models.CallParams;
import com.ixsadex.apollojj.common.models.FeatureSpec;
import com.ixsadex.apollojj.component.FeatureStore;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.JsonNode;
import org.junit.Test;

public class CollectionResourceTest {

  /**
   * Calls waitFor on the default search cluster with the text "default" before creating anything.
   * The collection can only be posted once that cluster is reported.
   */
  private static String newCollection() throws Exception {
    ServiceHarness.waitFor("/v1/searchCluster/default", "default");
    // The id is "coll_" plus the first 8 characters of a random UUID, giving something like
    // "coll_1a2b3c4d". It has no spaces, which the first test shows are rejected, and it is
    // unlikely to clash with collections left by other tests.
    String id = "coll_" + UUID.randomUUID().toString().substring(0, 8);
    Answer created = call("POST", "/v1/collections", "{\"id\":\"" + id + "\"}");
    // The response body is the assertion message, so a failed create shows the server's error
    // text.
    assertEquals(created.body, 200, created.status);
    return id;
  }

  @Test
  public void createMakesTheSolrCollectionRecordAndDefaultPipelinesAndProfiles() throws Exception {
    // An id containing a space is refused with 400 before any collection is made.
    assertEquals(400, call("POST", "/v1/collections", "{\"id\":\"my coll\"}").status);
    String id = newCollection();
    try {
      // A new collection reports exactly one shard in its status.
      JsonNode shards = get("/v1/collections/" + id + "/status").json().get("shards");
      assertEquals(1, shards.size());
      // Both profile maps point their "default" entry at a pipeline named after the collection,
      // "<id>-default".
      assertEquals(id + "-default", get("/v1/collections/" + id + "/index-profiles").json().get("default").getTextValue());
      assertEquals(id + "-default", get("/v1/collections/" + id + "/query-profiles").json().get("default").getTextValue());
      assertEquals(200, get("/v1/index-pipelines/" + id + "-default").status);
      assertTrue(get("/v1/query-pipelines").body.contains("\"" + id + "-default\""));
    } finally {
      // This runs even if an assertion above fails, and ?solr=true also removes the Solr
      // collection, which the two 404 checks after the block rely on.
      assertEquals(204, call("DELETE", "/v1/collections/" + id + "?solr=true", null).status);
    }
    assertEquals(404, get("/v1/collections/" + id).status);
    // The Solr select, reached through the solrAdmin proxy, also returns 404 once Solr no longer
    // has the collection.
    assertEquals(404, get("/v1/solrAdmin/default/" + id + "/select").status);
  }

  @Test
  public void overwriteFollowsIfMatchAndDeleteWithoutSolrKeepsTheSolrCollection() throws Exception {
    String id = newCollection();
    // The ETag from this read is sent back as If-Match, both for the overwrite and for the stale
    // retry below.
    Answer read = get("/v1/collections/" + id);
    assertTrue(get("/v1/collections").body.contains("\"id\":\"" + id + "\""));
    String body = "{\"id\":\"" + id + "\",\"solrParams\":{\"name\":\"" + id + "\",\"numShards\":3}}";
    Answer overwritten = call("PUT", "/v1/collections/" + id, body, "If-Match", read.header("ETag"));
    assertEquals(overwritten.body, 200, overwritten.status);
    // After one overwrite the weak ETag reads W/"1".
    assertEquals("W/\"1\"", overwritten.header("ETag"));
    assertEquals(3, get("/v1/collections/" + id).json().get("solrParams").get("numShards").getIntValue());
    // Sending the now stale ETag again is refused with 409, not applied.
    assertEquals(409, call("PUT", "/v1/collections/" + id, body, "If-Match", read.header("ETag")).status);

    // Deleting without ?solr=true removes only the service's record. The LIST check below finds
    // the Solr collection still present, and the Solr admin DELETE after it removes that
    // collection by hand.
    assertEquals(204, call("DELETE", "/v1/collections/" + id, null).status);
    assertEquals(404, get("/v1/collections/" + id).status);
    assertTrue(get("/v1/solrAdmin/default/admin/collections?action=LIST&wt=json").body.contains("\"" + id + "\""));
    get("/v1/solrAdmin/default/admin/collections?action=DELETE&name=" + id + "&wt=json");
  }

  @Test
  public void indexProfilesIndexIntoTheCollectionAndMetricsCountItsDocuments() throws Exception {
    String id = newCollection();
    try {
      String profiles = "/v1/collections/" + id + "/index-profiles";
      // The body of a profile PUT is the bare pipeline name, not JSON, and reading the profile
      // returns that same plain text.
      assertEquals(204, call("PUT", profiles + "/second", id + "-default").status);
      assertEquals(id + "-default", get(profiles + "/second").body);
      // The second document carries a commit command, so both documents become searchable and the
      // stats check can see them.
      String docs = "[{\"id\":\"a\",\"fields\":[{\"name\":\"title_t\",\"value\":\"one\"}]},"
          + "{\"id\":\"b\",\"fields\":[{\"name\":\"title_t\",\"value\":\"two\"}],\"commands\":[{\"name\":\"commit\",\"params\":{}}]}]";
      assertEquals(200, call("POST", profiles + "/second/index", docs).status);
      // With simulate=true, the debug output for the default profile names its solr-index stage.
      JsonNode debug = call("POST", profiles + "/default/debug?simulate=true", docs).json();
      assertTrue(debug.toString(), debug.toString().contains("solr-index"));
      assertEquals(204, call("DELETE", profiles + "/second", null).status);
      assertEquals(404, get(profiles + "/second").status);

      // Calls waitFor on the stats path until it reports a documentCount of 2, meaning documents a
      // and b.
      JsonNode metrics = waitFor("/v1/collections/" + id + "/stats", "\"documentCount\":2").json();
      assertTrue(metrics.get("sizeInBytes").getLongValue() > 0);
      assertEquals(404, get("/v1/collections/nope/stats").status);
    } finally {
      call("DELETE", "/v1/collections/" + id + "?solr=true", null);
    }
  }

  @Test
  public void enablingAndDisablingAFeatureRunsItsCallback() throws Exception {
    // The HttpServer handler runs on the server's own thread while the test thread reads the list,
    // so a thread-safe list is used.
    List<String> calls = new CopyOnWriteArrayList<>();
    // Port 0 lets the system pick a free port. The chosen port is read back through
    // getAddress().getPort() when the callback URL is built.
    HttpServer callback = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    callback.createContext("/feature", exchange -> {
      calls.add(exchange.getRequestMethod() + " " + IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
      // A length of -1 sends 204 with no response body.
      exchange.sendResponseHeaders(204, -1);
      exchange.close();
    });
    callback.start();
    String id = newCollection();
    try {
      // The feature is registered straight into the FeatureStore from the harness injector,
      // because no REST call here creates a default feature.
      FeatureStore features = ServiceHarness.injector().getInstance(FeatureStore.class);
      String name = "feat_" + id;
      // The feature starts with parameter a=1 and a callback that POSTs to the local server's
      // /feature context.
      features.putDefaultFeature(new FeatureSpec(name, Collections.<String, Object>singletonMap("a", 1),
          new CallParams("http://127.0.0.1:" + callback.getAddress().getPort() + "/feature", CallMethod.POST, null, null, null)));
      String path = "/v1/collections/" + id + "/features/" + name;
      assertEquals(false, get(path).json().get("enabled").getBooleanValue());

      // The PUT both enables the feature and adds b=2 to its params. It triggers exactly one
      // callback, whose body contains "enabled":true.
      assertEquals(204, call("PUT", path, "{\"enabled\":true,\"b\":2}").status);
      JsonNode feature = get(path).json();
      assertTrue(feature.get("enabled").getBooleanValue());
      assertEquals(2, feature.get("params").get("b").getIntValue());
      assertEquals(1, calls.size());
      assertTrue(calls.get(0), calls.get(0).startsWith("POST ") && calls.get(0).contains("\"enabled\":true"));

      // DELETE disables the feature rather than removing it, and fires a second callback carrying
      // "enabled":false.
      assertEquals(204, call("DELETE", path, null).status);
      assertEquals(false, get(path).json().get("enabled").getBooleanValue());
      assertEquals(2, calls.size());
      assertTrue(calls.get(1), calls.get(1).contains("\"enabled\":false"));
      assertEquals(404, get("/v1/collections/" + id + "/features/nope").status);
      // A feature name with a space must be requested with the space encoded as %20 in the path.
      features.putDefaultFeature(new FeatureSpec(name + " two", Collections.<String, Object>emptyMap(), null));
      assertEquals(200, get(path + "%20two").status); // a name that the path encodes
    } finally {
      // The callback server is stopped even when an assertion fails, so its port and thread do not
      // outlive the test.
      callback.stop(0);
      call("DELETE", "/v1/collections/" + id + "?solr=true", null);
    }
  }

  @Test
  public void deleteWithSolrReportsThatSolrCouldNotDelete() throws Exception {
    // The Solr collection is then deleted directly through the Solr admin proxy. The later delete
    // with ?solr=true fails with 500 and a message containing "from Solr".
    String id = newCollection();
    get("/v1/solrAdmin/default/admin/collections?action=DELETE&name=" + id + "&wt=json");
    Answer deleted = call("DELETE", "/v1/collections/" + id + "?solr=true", null);
    assertEquals(deleted.body, 500, deleted.status);
    assertTrue(deleted.body, deleted.body.contains("from Solr"));
  }

  @Test
  public void aSearchClusterInUseCannotBeDeleted() throws Exception {
    String id = newCollection();
    try {
      // Deleting the default cluster while this test's collection uses it is refused with 400 and
      // a "still being used" message.
      Answer refused = call("DELETE", "/v1/searchCluster/default", null);
      assertEquals(400, refused.status);
      assertTrue(refused.body, refused.body.contains("still being used"));
    } finally {
      call("DELETE", "/v1/collections/" + id + "?solr=true", null);
    }
  }
}
