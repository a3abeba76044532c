/*
 * Exercises the search-cluster endpoints against the local ZooKeeper and Solr at 127.0.0.1. It
 * covers the configured "default" cluster, creating, reading and updating clusters under weak
 * ETags, refusing unreachable clusters, and the node and system-info views. A collection is
 * created on "default" once for the class and deleted after it. Request bodies are raw JSON
 * strings built by cluster. Each created cluster gets a random UUID in its id so that runs against
 * the same ZooKeeper do not collide.
 */
package com.ixsadex.apollojj.resources;

import static com.ixsadex.apollojj.ServiceHarness.call;
import static com.ixsadex.apollojj.ServiceHarness.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollojj.ServiceHarness;
import com.ixsadex.apollojj.ServiceHarness.Answer;

import java.util.UUID;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SearchClusterResourceTest {
  /**
   * SolrCloud's name for the one live node, host:port followed by "_solr"; it keys the systemInfo
   * answers.
   */
  private static final String NODE = "127.0.0.1:8983_solr";
  /**
   * Set in createCollection and used again by deleteCollection; it holds whatever name the harness
   * returns.
   */
  private static String collection;

  @BeforeClass
  public static void createCollection() throws Throwable {
    // the nodes of a SolrCloud cluster are named after the replicas they hold
    collection = ServiceHarness.createCollection("sctest", "default");
  }

  @AfterClass
  public static void deleteCollection() throws Throwable {
    ServiceHarness.deleteCollection(collection);
  }

  /**
   * more is spliced in raw after the cloud flag, so it must begin with a comma, e.g.
   * ",\"bufferSize\":5". id and connectString are not escaped.
   */
  private static String cluster(String id, String connectString, boolean cloud, String more) {
    return "{\"id\":\"" + id + "\",\"connectString\":\"" + connectString + "\",\"cloud\":" + cloud + more + "}";
  }

  @Test
  public void defaultClusterIsRegisteredFromConfigurationAndStoredInZooKeeper() throws Exception {
    // waitFor polls until the body contains "default", because the cluster is registered from
    // configuration after the service starts.
    JsonNode cluster = ServiceHarness.waitFor("/v1/searchCluster/default", "default").json();
    assertEquals("127.0.0.1:2181/solr", cluster.get("connectString").getTextValue());
    assertTrue(cluster.get("cloud").getBooleanValue());
    try (CuratorFramework zk = CuratorFrameworkFactory.newClient(ServiceHarness.zkConnect, new RetryOneTime(100))) {
      zk.start();
      // The znode data must equal the REST answer field for field.
      assertEquals(cluster, new ObjectMapper().readTree(zk.getData().forPath("/lucid/search-clusters/default")));
    }
  }

  @Test
  public void clusterIsCreatedListedReadAndUpdatedUnderItsETag() throws Exception {
    String id = "second-" + UUID.randomUUID();
    Answer created = call("POST", "/v1/searchCluster", cluster(id, "127.0.0.1:2181/solr", true, ""));
    assertEquals(200, created.status);
    // The ETag is a weak tag of the stored version: "0" on creation, incremented by each update.
    assertEquals("W/\"0\"", created.header("ETag"));
    assertTrue(get("/v1/searchCluster").body.contains("\"id\":\"" + id + "\""));
    Answer read = get("/v1/searchCluster/" + id);
    assertEquals("W/\"0\"", read.header("ETag"));
    assertEquals(created.json(), read.json());

    Answer updated = call("PUT", "/v1/searchCluster/" + id,
        cluster(id, "127.0.0.1:2181/solr", true, ",\"bufferSize\":5"), "If-Match", read.header("ETag"));
    assertEquals(200, updated.status);
    assertEquals("W/\"1\"", updated.header("ETag"));
    assertEquals(5, get("/v1/searchCluster/" + id).json().get("bufferSize").getIntValue());

    // Refused for the id mismatch alone; the lookup that follows shows nothing was stored under
    // "other".
    Answer otherId = call("PUT", "/v1/searchCluster/" + id, cluster("other", "127.0.0.1:2181/solr", true, ""));
    assertEquals(400, otherId.status);
    assertEquals("ID in JSON payload must match ID in URI path", otherId.json().get("message").getTextValue());
    assertEquals(404, get("/v1/searchCluster/other").status);

    String putId = "put-" + UUID.randomUUID();
    // A body without an id is accepted, and the id is taken from the path.
    assertEquals(200, call("PUT", "/v1/searchCluster/" + putId, "{\"connectString\":\"127.0.0.1:2181/solr\",\"cloud\":true}").status);
    assertEquals(putId, get("/v1/searchCluster/" + putId).json().get("id").getTextValue());
    // a new path id with another id in the body is refused too, rather than stored under the body id
    assertEquals(400, call("PUT", "/v1/searchCluster/new-" + id, cluster("other", "127.0.0.1:2181/solr", true, "")).status);
    assertEquals(404, get("/v1/searchCluster/other").status);
  }

  @Test
  public void clustersThatAreNotReachableSolrAreRefused() throws Exception {
    // Each row holds a connect string, the cloud flag as text, and a fragment the error message
    // must contain. The last row is a standalone URL whose Solr cannot be reached.
    String[][] cases = {
        {"127.0.0.1:2181/nosolr", "true", "connectString does not point to a valid ZooKeeper instance"},
        {"127.0.0.1:2181", "true", "there's no /live_nodes znode"},
        {"http://127.0.0.1:1/solr", "false", "could not check Solr version"}};
    for (String[] c : cases) {
      String id = "bad-" + UUID.randomUUID();
      Answer refused = call("POST", "/v1/searchCluster", cluster(id, c[0], Boolean.parseBoolean(c[1]), ""));
      assertEquals(c[0], 400, refused.status);
      assertTrue(refused.body, refused.json().get("message").getTextValue().contains(c[2]));
      // A refused cluster must not have been stored.
      assertFalse(get("/v1/searchCluster").body.contains(id));
    }
  }

  @Test
  public void deletingAnUnknownClusterIsNotFound() throws Exception {
    Answer answer = call("DELETE", "/v1/searchCluster/nosuch", null);
    assertEquals(404, answer.status);
    assertEquals("SearchCluster 'nosuch' does not exist", answer.json().get("message").getTextValue());
  }

  @Test
  public void cloudNodesAndTheirSystemInfoAreNamedAfterTheNodes() throws Exception {
    JsonNode nodes = get("/v1/searchCluster/default/nodes").json();
    // The local SolrCloud has a single live node, so exactly one entry.
    assertEquals(1, nodes.size());
    JsonNode node = nodes.get(0);
    assertEquals(NODE, node.get("name").getTextValue());
    assertEquals("http://127.0.0.1:8983/solr", node.get("baseUrl").getTextValue());
    assertEquals("active", node.get("state").getTextValue());

    JsonNode all = get("/v1/searchCluster/default/systemInfo?all=true").json();
    assertEquals(1, all.size());
    assertEquals("4.10.4", all.get(NODE).get("lucene").get("solr-spec-version").getTextValue());
    // A nodeName query answers the same baseUrl for that node as the all=true map.
    assertEquals(all.get(NODE).get("baseUrl"), get("/v1/searchCluster/default/systemInfo?nodeName=" + NODE).json()
        .get(NODE).get("baseUrl"));
    // An unknown node name is a bad request, not a 404.
    assertEquals(400, get("/v1/searchCluster/default/systemInfo?nodeName=nosuch").status);
  }

  @Test
  public void standaloneClusterIsOneNodeNamedAfterTheCluster() throws Exception {
    String id = "alone-" + UUID.randomUUID();
    assertEquals(200, call("POST", "/v1/searchCluster", cluster(id, "http://127.0.0.1:8983/solr", false, "")).status);
    // A standalone cluster's one node is named after the cluster id instead of host:port.
    JsonNode node = get("/v1/searchCluster/" + id + "/nodes").json().get(0);
    assertEquals(id, node.get("name").getTextValue());
    assertEquals("active", node.get("state").getTextValue());
    // Without all or nodeName, systemInfo still answers keyed by that node name.
    assertEquals("4.10.4", get("/v1/searchCluster/" + id + "/systemInfo").json().get(id).get("lucene")
        .get("solr-spec-version").getTextValue());
  }
}
