package com.ixsadex.apollojj;

import com.google.inject.Injector;
import com.ixsadex.apollojj.common.models.Collection;
import com.ixsadex.apollojj.component.CollectionManager;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.curator.test.InstanceSpec;
import org.apache.curator.test.TestingServer;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts, once per JVM, an in-process ZooKeeper and the web app (its web.xml) in an embedded Jetty
 * on loopback, and calls it over HTTP.
 */
public class ServiceHarness {
  public static String zkConnect;
  /** The folder whose files the blob service stand-in serves (word lists, models). */
  public static File blobs;
  private static String base;
  private static WebAppContext app;
  /** The bodies of the usage reports that the loopback listener at usageMonitor.url received. */
  public static final List<String> usageReports = Collections.synchronizedList(new ArrayList<String>());

  public static class Answer {
    public final int status;
    public final String body;
    private final HttpURLConnection connection;

    Answer(int status, String body, HttpURLConnection connection) {
      this.status = status;
      this.body = body;
      this.connection = connection;
    }

    public String header(String name) {
      return connection.getHeaderField(name);
    }

    public JsonNode json() throws Exception {
      return new ObjectMapper().readTree(body);
    }

    @Override
    public String toString() {
      return status + " " + body;
    }
  }

  public static synchronized String start() throws Exception {
    if (base == null) {
      // clientPortAddress keeps ZooKeeper on loopback (it binds the wildcard address otherwise).
      zkConnect = new TestingServer(new InstanceSpec(null, freePort(), freePort(), freePort(), true, -1, -1, -1,
          Collections.<String, Object>singletonMap("clientPortAddress", "127.0.0.1"), "127.0.0.1"), true)
          .getConnectString();
      int port = freePort();
      System.setProperty("curator.zk.connect", zkConnect);
      System.setProperty("com.ixsadex.apollojj.app.hostname", "127.0.0.1");
      System.setProperty("com.ixsadex.apollojj.app.port", String.valueOf(port));
      // The default search cluster: the SolrCloud that hosts/hosts.sh starts.
      System.setProperty("com.ixsadex.apollojj.solr.zk.connect", "127.0.0.1:2181/solr");
      blobs = Files.createTempDirectory("apollo-blobs").toFile();
      System.setProperty("com.ixsadex.apollojj.blobs.dir", blobs.getPath());
      System.setProperty("metrics.duration-unit", "milliseconds");
      // The leader's usage monitor reports once, 10 s after start, to a listener here.
      HttpServer listener = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      listener.createContext("/usage", exchange -> {
        usageReports.add(read(exchange.getRequestBody()));
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
      });
      listener.start();
      System.setProperty("usageMonitor", "true");
      System.setProperty("usageMonitor.delaySeconds", "10");
      System.setProperty("usageMonitor.url", "http://127.0.0.1:" + listener.getAddress().getPort() + "/usage");
      Server jetty = new Server(new InetSocketAddress("127.0.0.1", port));
      app = new WebAppContext("src/main/webapp", "/");
      app.setParentLoaderPriority(true);
      app.setThrowUnavailableOnStartupException(true);
      jetty.setHandler(app);
      jetty.start();
      base = "http://127.0.0.1:" + port;
      waitFor("/v1/nodes/hosts", "127.0.0.1");
    }
    return base;
  }

  /** The web app's Guice injector, which GuiceServletContextListener keeps in the ServletContext. */
  public static Injector injector() throws Exception {
    start();
    return (Injector) app.getServletContext().getAttribute(Injector.class.getName());
  }

  /**
   * Creates a Solr collection with a unique name on the search cluster, and its record in the service's
   * /collections, without default pipelines. Returns its name.
   */
  public static String createCollection(String prefix, String searchClusterId) throws Throwable {
    waitFor("/v1/searchCluster/" + searchClusterId, searchClusterId);
    String name = prefix + "_" + UUID.randomUUID().toString().substring(0, 8);
    Collection collection = new Collection(name, null, searchClusterId, null);
    injector().getInstance(CollectionManager.class).createCollection(collection, false);
    // the service reads collections through a cache that ZooKeeper's watch fills a moment later
    waitFor("/v1/solr/" + name + "/admin/ping?wt=json", "\"OK\"");
    return name;
  }

  /** Deletes the collection's record, its Solr collection and its config set. */
  public static void deleteCollection(String name) throws Throwable {
    injector().getInstance(CollectionManager.class).deleteCollection(name, true, false, -1);
  }

  private static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
      return socket.getLocalPort();
    }
  }

  /** Polls GET path until its body contains the text, for at most 60 seconds. */
  public static Answer waitFor(String path, String text) throws Exception {
    Answer answer = null;
    for (int i = 0; i < 600; i++) {
      answer = call("GET", path, null);
      if (answer.status == 200 && answer.body.contains(text)) {
        return answer;
      }
      Thread.sleep(100);
    }
    throw new AssertionError("GET " + path + " never held " + text + ": " + answer);
  }

  /** Sets the configuration key in ZooKeeper through the service, and waits until the service reads it. */
  public static void configure(String key, String value) throws Exception {
    if (call("PUT", "/v1/configurations/" + key, value).status != 204) {
      throw new AssertionError("PUT of " + key + " failed");
    }
    waitFor("/v1/configurations/" + key, value);
  }

  /**
   * The "response" of a Solr query (newest documents first) on the collection, through the service's proxy; null
   * while the service knows no such collection.
   */
  public static JsonNode select(String collection, String query) throws Exception {
    Answer answer = get("/v1/solr/" + collection + "/select?wt=json&sort=timestamp_dt+desc&q=" + URLEncoder.encode(query, "UTF-8"));
    return answer.status == 200 ? answer.json().get("response") : null;
  }

  /** Polls the query until it finds a document, for at most the given seconds; returns the newest. */
  public static JsonNode waitForDoc(String collection, String query, int seconds) throws Exception {
    for (long end = System.currentTimeMillis() + seconds * 1000L; ; Thread.sleep(500)) {
      JsonNode response = select(collection, query);
      if (response != null && response.get("numFound").getLongValue() > 0) {
        return response.get("docs").get(0);
      }
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("No document in " + collection + " for " + query + " within " + seconds + " s");
      }
    }
  }

  public static Answer get(String path) throws Exception {
    return call("GET", path, null);
  }

  /**
   * PUTs an index pipeline and waits until indexing finds it: it reads pipelines through a cache that
   * ZooKeeper's watch fills a moment later (and checks the pipeline before the collection, here "-").
   */
  public static Answer putPipeline(String id, String json) throws Exception {
    Answer put = call("PUT", "/v1/index-pipelines/" + id, json);
    for (int i = 0; i < 600 && put.status == 200; i++) {
      if (!call("POST", "/v1/index-pipelines/" + id + "/collections/-/index", "[]").body.contains("Unknown pipeline")) {
        break;
      }
      Thread.sleep(100);
    }
    return put;
  }

  /** Puts a file into the blob service stand-in's folder. */
  public static void putBlob(String name, byte[] content) throws Exception {
    start();
    Files.write(new File(blobs, name).toPath(), content);
  }

  /** Sends the JSON body (when not null) and the request headers, given as name, value, name, value ... */
  public static Answer call(String method, String path, String json, String... headers) throws Exception {
    return send(method, path, json == null ? null : json.getBytes(StandardCharsets.UTF_8), headers);
  }

  /** Like call, for any body: its Content-Type is application/json unless the headers give one. */
  public static Answer send(String method, String path, byte[] content, String... headers) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(start() + path).openConnection();
    c.setRequestMethod(method);
    c.setRequestProperty("Accept", "application/json");
    if (content != null) {
      c.setRequestProperty("Content-Type", "application/json");
    }
    for (int i = 0; i + 1 < headers.length; i += 2) {
      c.setRequestProperty(headers[i], headers[i + 1]);
    }
    if (content != null) {
      c.setDoOutput(true);
      try (OutputStream out = c.getOutputStream()) {
        out.write(content);
      }
    }
    int status = c.getResponseCode();
    InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
    return new Answer(status, in == null ? "" : read(in), c);
  }

  private static String read(InputStream in) throws java.io.IOException {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    try (InputStream i = in) {
      byte[] buf = new byte[8192];
      for (int n; (n = i.read(buf)) > 0; ) {
        body.write(buf, 0, n);
      }
    }
    return body.toString("UTF-8");
  }
}
