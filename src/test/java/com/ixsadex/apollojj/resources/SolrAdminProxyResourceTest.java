/*
 * Checks that node-level Solr admin paths under a cluster id are forwarded to that cluster's Solr.
 * Solr's status and error body pass through unchanged, and an unknown cluster id gives 404.
 */
package com.ixsadex.apollojj.resources;

import static com.ixsadex.apollojj.ServiceHarness.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollojj.ServiceHarness;
import com.ixsadex.apollojj.ServiceHarness.Answer;

import org.junit.Test;

public class SolrAdminProxyResourceTest {

  @Test
  public void nodeAdminPathsAreAnsweredByTheClustersSolr() throws Exception {
    // Waits until the default cluster is registered before proxying through it.
    ServiceHarness.waitFor("/v1/searchCluster/default", "default");
    Answer system = get("/v1/solrAdmin/default/admin/info/system?wt=json");
    assertEquals(200, system.status);
    assertEquals("4.10.4", system.json().get("lucene").get("solr-spec-version").getTextValue());
    assertTrue(get("/v1/solrAdmin/default/admin/cores?action=STATUS&wt=json").json().get("status").isObject());
    Answer refused = get("/v1/solrAdmin/default/admin/cores?action=NOSUCH&wt=json");
    assertEquals(400, refused.status);
    // The error body is Solr's own, and it names the unknown action.
    assertTrue(refused.json().get("error").get("msg").getTextValue().contains("NOSUCH"));
  }

  @Test
  public void unknownClusterIsNotFound() throws Exception {
    assertEquals(404, get("/v1/solrAdmin/nosuch/admin/info/system").status);
  }
}
