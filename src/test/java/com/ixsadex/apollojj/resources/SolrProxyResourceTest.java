/*
 * Sends collection requests through the Solr proxy at /v1/solr/{collection}/, using a collection
 * created on "default" for the class and deleted after it. Solr's status and body come back
 * unchanged, including its errors. Paths that would leave the collection are refused with 400, and
 * an unknown collection gives 404.
 */
package com.ixsadex.apollojj.resources;

import static com.ixsadex.apollojj.ServiceHarness.call;
import static com.ixsadex.apollojj.ServiceHarness.get;
import static org.junit.Assert.assertEquals;

import com.ixsadex.apollojj.ServiceHarness;
import com.ixsadex.apollojj.ServiceHarness.Answer;

import org.codehaus.jackson.JsonNode;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SolrProxyResourceTest {
  private static String collection;

  @BeforeClass
  public static void createCollection() throws Throwable {
    collection = ServiceHarness.createCollection("proxytest", "default");
  }

  @AfterClass
  public static void deleteCollection() throws Throwable {
    ServiceHarness.deleteCollection(collection);
  }

  @Test
  public void documentPostedThroughTheProxyIsFound() throws Exception {
    // commit=true makes the document visible to the select that follows.
    Answer posted = call("POST", "/v1/solr/" + collection + "/update?commit=true&wt=json",
        "[{\"id\":\"p1\",\"title_s\":\"proxied\"}]");
    assertEquals(200, posted.status);
    assertEquals(0, posted.json().get("responseHeader").get("status").getIntValue());
    JsonNode found = get("/v1/solr/" + collection + "/select?q=id:p1&wt=json").json().get("response");
    assertEquals(1, found.get("numFound").getIntValue());
    assertEquals("proxied", found.get("docs").get(0).get("title_s").getTextValue());
  }

  @Test
  public void putAndDeleteAreAnsweredWithSolrsStatusAndBody() throws Exception {
    // the config set's catch-all dynamic field "*" already covers every field name
    Answer put = call("PUT", "/v1/solr/" + collection + "/schema/fields/title_s?wt=json", "{\"type\":\"string\"}");
    assertEquals(400, put.status);
    assertEquals("Field 'title_s' already exists.", put.json().get("error").get("msg").getTextValue());
    // A DELETE with no body, which the update handler rejects; Solr's 400 and message pass
    // through.
    Answer delete = call("DELETE", "/v1/solr/" + collection + "/update?wt=json", null);
    assertEquals(400, delete.status);
    assertEquals(true, delete.json().get("error").get("msg").getTextValue().startsWith("Unsupported method: DELETE"));
  }

  @Test
  public void pathsLeavingTheCollectionAndUnknownCollectionsAreRefused() throws Exception {
    // "/x/../select" would resolve to the collection's own select handler, but it is refused
    // rather than normalised.
    assertEquals(400, get("/v1/solr/" + collection + "/x/../select?q=*:*").status);
    // The same climb written with backslashes, percent-encoded as %5C, is refused too.
    assertEquals(400, get("/v1/solr/" + collection + "/x%5C..%5Cselect?q=*:*").status);
    assertEquals(404, get("/v1/solr/nosuch/select?q=*:*").status);
  }
}
