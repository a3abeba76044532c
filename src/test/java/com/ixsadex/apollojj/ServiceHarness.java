package com.ixsadex.apollojj;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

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
  private static String base;

  public static class Answer {
    public final int status;
    public final String body;

    Answer(int status, String body) {
      this.status = status;
      this.body = body;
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
      Server jetty = new Server(new InetSocketAddress("127.0.0.1", port));
      WebAppContext app = new WebAppContext("src/main/webapp", "/");
      app.setParentLoaderPriority(true);
      app.setThrowUnavailableOnStartupException(true);
      jetty.setHandler(app);
      jetty.start();
      base = "http://127.0.0.1:" + port;
      waitFor("/v1/nodes/hosts", "127.0.0.1");
    }
    return base;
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

  public static Answer get(String path) throws Exception {
    return call("GET", path, null);
  }

  public static Answer call(String method, String path, String json) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(start() + path).openConnection();
    c.setRequestMethod(method);
    c.setRequestProperty("Accept", "application/json");
    if (json != null) {
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/json");
      try (OutputStream out = c.getOutputStream()) {
        out.write(json.getBytes(StandardCharsets.UTF_8));
      }
    }
    int status = c.getResponseCode();
    InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    if (in != null) {
      try (InputStream i = in) {
        byte[] buf = new byte[8192];
        for (int n; (n = i.read(buf)) > 0; ) {
          body.write(buf, 0, n);
        }
      }
    }
    return new Answer(status, body.toString("UTF-8"));
  }
}
