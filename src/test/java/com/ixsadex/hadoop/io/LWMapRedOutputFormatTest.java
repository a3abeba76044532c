/*
 * Tests the old-API Hadoop output format that sends PipelineDocumentWritable records to an
 * indexing service. The first test runs IndexLinesJob through ToolRunner against ServiceHarness
 * and then queries the collection it filled. The second drives the RecordWriter directly against
 * an in-process HttpServer that records each request as one string. The third expects a refused
 * batch to fail the write. All three configure the writer through the IxsaDexWriter key constants.
 */
package com.ixsadex.hadoop.io;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixsadex.apollojj.ServiceHarness;
import com.ixsadex.apollojj.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollojj.common.pipeline.PipelineDocument;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordWriter;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.ToolRunner;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LWMapRedOutputFormatTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void jobSendsItsDocumentsThroughTheNamedPipelineIntoTheCollection() throws Throwable {
    String collection = ServiceHarness.createCollection("hadooptest", "default");
    try {
      File in = tmp.newFile("lines.txt");
      Files.write(in.toPath(), Arrays.asList("first line", "zweite Zeile é", "third"), UTF_8);
      // BATCH_SIZE 2 with three input lines means the job has to send one full batch and then a
      // remainder at close; hadoop.tmp.dir keeps the job's local files inside the temporary
      // folder.
      assertEquals(0, ToolRunner.run(new IndexLinesJob(), new String[] {
          "-D", IxsaDexWriter.SERVICE_URL + "=" + ServiceHarness.start(),
          "-D", IxsaDexWriter.PIPELINE + "=default",
          "-D", IxsaDexWriter.COLLECTION + "=" + collection,
          "-D", IxsaDexWriter.BATCH_SIZE + "=2",
          "-D", "hadoop.tmp.dir=" + tmp.newFolder("hadoop"),
          in.getPath()}));

      // the writer committed at close
      JsonNode found = ServiceHarness.get("/v1/solr/" + collection + "/select?q=*:*&sort=id+asc&wt=json")
          .json().get("response");
      // The expected ids match the file name plus each line's UTF-8 byte offset: "first line" and
      // its newline take 11 bytes, and "zweite Zeile é" and its newline take 16 more (é is 2
      // bytes), which gives 27. Sorting the ids as strings keeps line order here because the first
      // digits 0, 1 and 2 differ.
      assertEquals(3, found.get("numFound").getIntValue());
      assertEquals("lines.txt-0", found.get("docs").get(0).get("id").getTextValue());
      assertEquals("first line", found.get("docs").get(0).get("body_t").getTextValue());
      assertEquals("lines.txt-11", found.get("docs").get(1).get("id").getTextValue());
      assertEquals("zweite Zeile é", found.get("docs").get(1).get("body_t").getTextValue());
      assertEquals("lines.txt-27", found.get("docs").get(2).get("id").getTextValue());
    } finally {
      ServiceHarness.deleteCollection(collection);
    }
  }

  @Test
  public void writerSendsEveryBatchSizeDocumentsAndTheRestWithACommitAtClose() throws Exception {
    List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    // Port 0 lets the system pick a free port, which is read back into SERVICE_URL below; binding
    // to loopback keeps the server local.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
          + exchange.getRequestHeaders().getFirst("Content-Type") + " "
          + IOUtils.toString(exchange.getRequestBody(), UTF_8));
      // Status 204 with length -1 sends no response body, so the writer gets success with nothing
      // to parse.
      exchange.sendResponseHeaders(204, -1);
      exchange.close();
    });
    server.start();
    try {
      JobConf conf = new JobConf();
      conf.set(IxsaDexWriter.SERVICE_URL, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
      conf.set(IxsaDexWriter.PIPELINE, "my pipeline");
      conf.set(IxsaDexWriter.COLLECTION, "c1");
      conf.setInt(IxsaDexWriter.BATCH_SIZE, 2);
      AtomicInteger progress = new AtomicInteger();
      RecordWriter<Text, PipelineDocumentWritable> writer =
          new LWMapRedOutputFormat().getRecordWriter(null, conf, "part-00000", progress::incrementAndGet);
      PipelineDocument doc = new PipelineDocument("d1");
      PipelineDocumentWritable value = new PipelineDocumentWritable(doc);
      writer.write(new Text("k1"), value);
      // the Writable and its document are reused, as a mapper may do
      doc.setId("d2").addField("title_t", "two");
      writer.write(new Text("k2"), value);
      // With a batch size of 2, the second write sends the first batch, so exactly one request has
      // arrived before close.
      assertEquals(1, requests.size());
      // The replacement document has no id, which tests the key fallback checked below.
      value.setPipelineDocument(new PipelineDocument().addField("title_t", "three"));
      writer.write(new Text("k3"), value);
      writer.close(Reporter.NULL);

      // Close sends the remaining document together with a commit, so only one more request is
      // expected.
      assertEquals(2, requests.size());
      // The pipeline name "my pipeline" must arrive percent-encoded; the prefix mirrors the
      // handler's "method URI content-type body" layout, and documents() parses only the body.
      String path = "POST /v1/index-pipelines/my%20pipeline/collections/c1/index?echo=false "
          + "application/vnd.ixsadex-document ";
      List<PipelineDocument> first = documents(requests.get(0), path);
      assertEquals(Arrays.asList("d1", "d2"), Arrays.asList(first.get(0).getId(), first.get(1).getId()));
      // d1 without title_t shows the batch holds each document as it was when written, even though
      // the same object was changed before the batch went out.
      assertFalse(first.get(0).hasField("title_t"));
      assertEquals("two", first.get(1).getFirstFieldValue("title_t"));
      List<PipelineDocument> last = documents(requests.get(1), path);
      assertEquals(2, last.size());
      // a document without an id takes its key
      assertEquals("k3", last.get(0).getId());
      assertEquals("three", last.get(0).getFirstFieldValue("title_t"));
      assertEquals(null, last.get(1).getId());
      // The commit is carried as an extra document with no id whose first command is named
      // "commit".
      assertEquals("commit", last.get(1).getCommands().get(0).getName());
      assertTrue(progress.get() >= 3);
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void aBatchTheServiceRefusesFailsTheWriteWithItsAnswer() throws Exception {
    JobConf conf = new JobConf();
    // A batch size of 1 sends on the first write, so the refusal comes from write() and not from
    // close.
    conf.set(IxsaDexWriter.SERVICE_URL, ServiceHarness.start());
    conf.set(IxsaDexWriter.PIPELINE, "nosuch");
    conf.set(IxsaDexWriter.COLLECTION, "nosuch");
    conf.setInt(IxsaDexWriter.BATCH_SIZE, 1);
    RecordWriter<Text, PipelineDocumentWritable> writer =
        new LWMapRedOutputFormat().getRecordWriter(null, conf, "part-00000", Reporter.NULL);
    try {
      writer.write(new Text("k1"), new PipelineDocumentWritable(new PipelineDocument("d1")));
      fail("written to an unknown pipeline");
    } catch (IOException e) {
      // The message must hold the status and the unknown name, so that a failing job's log tells
      // what the service said.
      assertTrue(e.getMessage(), e.getMessage().contains(" answered 404: ") && e.getMessage().contains("nosuch"));
    }
  }

  /**
   * Checks that the recorded request starts with the expected method, path and content type, then
   * reads what follows as a JSON list of documents with the project's ObjectMapper.
   */
  private static List<PipelineDocument> documents(String request, String expectedStart) throws IOException {
    assertTrue(request, request.startsWith(expectedStart));
    ObjectMapper mapper = ObjectMapperFactory.create();
    return mapper.readValue(request.substring(expectedStart.length()), new TypeReference<List<PipelineDocument>>() {});
  }
}
