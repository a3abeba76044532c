/*
 * Checks the stages that write to Solr, with results read back from a test collection. Setup
 * creates the collection and two pipelines with a single solr-index stage, one with enforceSchema
 * set. index() sends documents as the vendor type; select() queries the collection sorted by id.
 * The tests cover the add, delete, delete_query and commit commands, how enforced schema renames
 * or converts fields, and the apollo stage handing a document to another pipeline.
 */
package com.ixsadex.apollojj.pipeline.index.stages.route;

import static com.ixsadex.apollojj.ServiceHarness.get;
import static com.ixsadex.apollojj.ServiceHarness.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollojj.ServiceHarness;
import com.ixsadex.apollojj.ServiceHarness.Answer;

import java.nio.charset.StandardCharsets;

import org.codehaus.jackson.JsonNode;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The stages that write: solr-index (its commands and schema enforcing) and apollo, checked in Solr. */
public class SolrIndexStageTest {
  private static String collection;

  @BeforeClass
  public static void setUp() throws Throwable {
    collection = ServiceHarness.createCollection("solrstagetest", "default");
    ServiceHarness.putPipeline("solrstage-plain", "{\"stages\":[{\"type\":\"solr-index\"}]}");
    ServiceHarness.putPipeline("solrstage-enforce", "{\"stages\":[{\"type\":\"solr-index\",\"enforceSchema\":true}]}");
  }

  @AfterClass
  public static void tearDown() throws Throwable {
    ServiceHarness.deleteCollection(collection);
  }

  /** Sends pipeline documents (the vendor type), given with ' for ". */
  private static Answer index(String pipeline, String documents) throws Exception {
    // Only ' becomes "; the content type is the vendor document type, which carries the commands.
    return send("POST", "/v1/index-pipelines/" + pipeline + "/collections/" + collection + "/index",
        documents.replace('\'', '"').getBytes(StandardCharsets.UTF_8), "Content-Type", "application/vnd.ixsadex-document");
  }

  private static JsonNode select(String query) throws Exception {
    // The query is placed in the URL unencoded, so callers pass queries such as id:c* that need no
    // encoding.
    return get("/v1/solr/" + collection + "/select?wt=json&sort=id+asc&q=" + query).json().get("response");
  }

  @Test
  public void addDeleteDeleteQueryAndCommitCommandsReachSolr() throws Exception {
    // The commit command on the third document makes all three searchable without a separate
    // commit.
    assertEquals(200, index("solrstage-plain", "[{'id':'c1','fields':[{'name':'t_s','value':'one'}]},"
        + "{'id':'c2','fields':[{'name':'t_s','value':'two'}]},"
        + "{'id':'c3','fields':[{'name':'t_s','value':'three'}],'commands':[{'name':'commit'}]}]").status);
    assertEquals(3, select("id:c*").get("numFound").getIntValue());

    // The second document has no id and only commands: delete_query removes c2 and commit makes
    // both deletions visible, leaving c3.
    assertEquals(200, index("solrstage-plain", "[{'id':'c1','commands':[{'name':'delete'}]},"
        + "{'commands':[{'name':'delete_query','params':{'query':'t_s:two'}},{'name':'commit'}]}]").status);
    JsonNode left = select("id:c*");
    assertEquals(1, left.get("numFound").getIntValue());
    assertEquals("c3", left.get("docs").get(0).get("id").getTextValue());
  }

  @Test
  public void enforcedSchemaRenamesWhatSolrWouldRefuse() throws Exception {
    String document = "{'id':'e1','fields':[{'name':'when_dt','value':'yesterday'},{'name':'one_s','value':'a'},"
        + "{'name':'one_s','value':'b'},{'name':'odd name','value':'x'}],'commands':[{'name':'commit'}]}";
    // Without enforcement the document is refused as a whole, with status 500 and none of its
    // fields stored.
    assertEquals(500, index("solrstage-plain", document).status);
    assertEquals(0, select("id:e1").get("numFound").getIntValue());

    assertEquals(200, index("solrstage-enforce", document).status);
    JsonNode stored = select("id:e1").get("docs").get(0);
    // With enforcement the date field holding "yesterday" is moved to attr_when_dt_, the first
    // one_s value stays in one_s while both values go to attr_one_s_, and the space in "odd name"
    // becomes an underscore.
    assertEquals("[\"yesterday\"]", stored.get("attr_when_dt_").toString());
    assertTrue(stored.toString(), !stored.has("when_dt"));
    assertEquals("a", stored.get("one_s").getTextValue());
    assertEquals("[\"a\",\"b\"]", stored.get("attr_one_s_").toString());
    assertEquals("[\"x\"]", stored.get("odd_name").toString());
  }

  @Test
  public void enforcedSchemaStoresTheConvertedNumbers() throws Exception {
    // The valid "5" is stored as the int 5 while "x" goes to attr_n_i_; the 19-digit big_l fits in
    // a long and comes back unchanged.
    assertEquals(200, index("solrstage-enforce", "{'id':'n1','fields':[{'name':'n_i','value':'x'},{'name':'n_i','value':'5'},"
        + "{'name':'big_l','value':'1234567890123456789'}],'commands':[{'name':'commit'}]}").status);
    JsonNode stored = select("id:n1").get("docs").get(0);
    assertEquals(5, stored.get("n_i").getIntValue());
    assertEquals("[\"x\"]", stored.get("attr_n_i_").toString());
    assertEquals(1234567890123456789L, stored.get("big_l").getLongValue());
  }

  @Test
  public void apolloStageHandsTheDocumentToAnotherPipeline() throws Exception {
    // The target pipeline sets via_s to the text "target" and then indexes the document.
    ServiceHarness.putPipeline("solrstage-target", "{\"stages\":[{\"type\":\"field-mapping\",\"mappings\":"
        + "[{\"source\":\"via_s\",\"target\":\"target\",\"operation\":\"set\"}]},{\"type\":\"solr-index\"}]}");
    ServiceHarness.putPipeline("solrstage-apollo",
        "{\"stages\":[{\"type\":\"apollo\",\"pipeline\":\"solrstage-target\"}]}");
    Answer handed = index("solrstage-apollo", "{'id':'ap1','fields':[{'name':'title_s','value':'handed'}]}");
    assertEquals(handed.body, 200, handed.status);
    // The apollo pipeline's answer does not contain via_s, since the field is added only in the
    // target pipeline.
    assertTrue(handed.body, !handed.body.contains("via_s"));
    get("/v1/solr/" + collection + "/update?commit=true");
    JsonNode stored = select("id:ap1").get("docs").get(0);
    assertEquals("target", stored.get("via_s").getTextValue());
    assertEquals("handed", stored.get("title_s").getTextValue());
  }
}
