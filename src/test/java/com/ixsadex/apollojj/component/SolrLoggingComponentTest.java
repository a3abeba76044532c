/*
 * Checks that log events reach the Solr "logs" collection through the appender named "apollo" on
 * this JVM's root Log4j logger, and that changes to the logging settings take effect while the
 * service runs. Each check logs a random UUID, either through the service's logging test endpoint
 * with flush=true or directly through SLF4J, and then queries "logs" for that UUID. After every
 * settings change, waitForAppender polls the root logger so that the next step runs against the
 * new appender state. The level and the switch are shared service settings, so the tests that
 * change them set INFO and enabled again in finally blocks.
 */
package com.ixsadex.apollojj.component;

import static com.ixsadex.apollojj.ServiceHarness.call;
import static com.ixsadex.apollojj.ServiceHarness.configure;
import static com.ixsadex.apollojj.ServiceHarness.select;
import static com.ixsadex.apollojj.ServiceHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.filter.ThresholdFilter;
import org.codehaus.jackson.JsonNode;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/** The service's log events in the "logs" collection (which may hold documents of earlier runs). */
public class SolrLoggingComponentTest {
  /**
   * Settings keys changed through the harness while the service runs; each change is followed by
   * waitForAppender.
   */
  private static final String ENABLED = "com.ixsadex.apollojj.log.enabled";
  private static final String LEVEL = "com.ixsadex.apollojj.log.level";

  /** Logging on at INFO, and the service's Solr proxy serving "logs". */
  @BeforeClass
  public static void loggingIsOn() throws Exception {
    // Polls the Solr proxy until a match-all select on "logs" answers with a numFound, which means
    // the collection serves queries.
    waitFor("/v1/solr/logs/select?wt=json&q=*:*", "numFound");
    waitForAppender(Level.INFO);
  }

  @Test
  public void logEventsLandInTheLogsCollectionWithTheirFields() throws Exception {
    // A fresh UUID as the message makes the phrase query match only this run's event, because
    // found() requires exactly one hit in a collection that may hold older documents.
    String message = UUID.randomUUID().toString();
    logAndFlush(message, "INFO");
    JsonNode doc = found(message);
    assertEquals("INFO", doc.get("level_s").getTextValue());
    assertEquals("com.ixsadex.apollojj.resources.SystemResource", doc.get("class_t").getTextValue());
    // The event is logged on the server's request thread, whose Jetty thread pool names start with
    // "qtp".
    assertTrue(doc.get("thread_t").getTextValue().startsWith("qtp"));
    assertEquals("127.0.0.1", doc.get("host_s").getTextValue());
    assertTrue(doc.has("timestamp_dt"));

    String error = UUID.randomUUID().toString();
    // The MDC entry comes back as the ctx_request_t field. Removing it in finally keeps later
    // events on this thread from carrying it.
    MDC.put("request", message);
    try {
      // Logged in the test's own thread, so class_t is this test class and not the resource.
      LoggerFactory.getLogger(getClass()).error(error, new IllegalStateException("expected by the test"));
    } finally {
      MDC.remove("request");
    }
    // The directly logged error has no flush of its own; this endpoint call with flush=true pushes
    // it to Solr before it is queried.
    logAndFlush("flush", "INFO");
    doc = found(error);
    assertEquals("ERROR", doc.get("level_s").getTextValue());
    assertEquals(getClass().getName(), doc.get("class_t").getTextValue());
    assertTrue(doc.get("stacktrace_t").getTextValue().contains("IllegalStateException: expected by the test"));
    assertEquals(message, doc.get("ctx_request_t").getTextValue());
  }

  @Test
  public void theLevelAndTheSwitchApplyWithoutARestart() throws Exception {
    String info = UUID.randomUUID().toString();
    String warn = UUID.randomUUID().toString();
    String off = UUID.randomUUID().toString();
    try {
      configure(LEVEL, "WARN");
      // The appender must show WARN before logging, or the INFO event could still be stored under
      // the old threshold.
      waitForAppender(Level.WARN);
      logAndFlush(info, "INFO");
      logAndFlush(warn, "WARN");
      // The INFO event is below the WARN threshold and is never stored, while the WARN event is
      // stored once.
      assertEquals(0, count(info));
      assertEquals(1, count(warn));

      configure(ENABLED, "false");
      // A null level waits for the appender to be gone from the root logger, after which even a
      // WARN event stores nothing.
      waitForAppender(null);
      logAndFlush(off, "WARN");
      assertEquals(0, count(off));
    } finally {
      configure(LEVEL, "INFO");
      configure(ENABLED, "true");
    }
    waitForAppender(Level.INFO);
    // The same info UUID had a count of 0 at WARN, so a count of 1 now shows INFO events are
    // stored again.
    logAndFlush(info, "INFO");
    assertEquals(1, count(info));
  }

  @Test
  public void aMissingLogsCollectionIsRegisteredAgainWithSettingsGivenAsText() throws Exception {
    // Text values, as a properties file gives them
    configure("com.ixsadex.apollojj.solr.log.default.replicationFactor", "1");
    // Disabling logging first takes the appender off the root logger before the collection record
    // is deleted.
    configure("com.ixsadex.apollojj.solr.log.logs.numShards", "1");
    try {
      configure(ENABLED, "false");
      waitForAppender(null);
      assertEquals(204, call("DELETE", "/v1/collections/logs", null).status); // the record only: Solr keeps it
    } finally {
      // Turning logging on again makes the service register "logs" again, with the shard and
      // replication settings given as the text "1".
      configure(ENABLED, "true");
    }
    // Waits until the collections listing names "logs" again, then reuses the class setup to wait
    // for the proxy and the INFO appender.
    waitFor("/v1/collections/logs", "\"logs\"");
    loggingIsOn();
  }

  private static void logAndFlush(String message, String level) throws Exception {
    // The messages are UUIDs or plain words, so they go into the query string without encoding.
    assertEquals(204, call("PUT", "/v1/system/logging/test?flush=true&logLevel=" + level + "&message=" + message, null).status);
  }

  private static long count(String message) throws Exception {
    // Phrase query on message_t; the test UUIDs are unique, so a count above 1 would mean a
    // duplicate event.
    return select("logs", "message_t:\"" + message + "\"").get("numFound").getLongValue();
  }

  private static JsonNode found(String message) throws Exception {
    JsonNode response = select("logs", "message_t:\"" + message + "\"");
    // Exactly one match is required before the first document is returned.
    assertEquals(1, response.get("numFound").getLongValue());
    return response.get("docs").get(0);
  }

  /** Waits until the Solr appender is on the root logger at the level (or absent, for null), for at most 30 s. */
  private static void waitForAppender(Level level) throws Exception {
    Appender appender = null;
    // 300 tries 100 ms apart give the 30 s limit; the sleep sits in the update clause, so it runs
    // only after a failed check.
    for (int i = 0; i < 300; i++, Thread.sleep(100)) {
      appender = ((Logger) LogManager.getRootLogger()).getAppenders().get("apollo");
      // Assumes "apollo" is a SolrLoggingComponent.SolrAppender whose filter is a ThresholdFilter,
      // and compares that filter's level with the expected one.
      if (level == null ? appender == null
          : appender != null && ((ThresholdFilter) ((SolrLoggingComponent.SolrAppender) appender).getFilter()).getLevel() == level) {
        return;
      }
    }
    // Reports the last appender seen, or null, next to the expected level.
    throw new AssertionError("Solr appender at " + level + " expected, found " + appender);
  }
}
