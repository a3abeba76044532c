/*
 * Integration tests of the metric writers. Metrics registered in the service's own MetricRegistry,
 * along with Solr collection and node figures, must appear as documents in system_metrics, which
 * the tests poll through the Solr proxy. Before the tests, the poll interval is set to 5 seconds
 * through the configuration API, and it is set back to 300 afterwards; since is taken first and
 * limits queries to documents written during this run. Further tests check that only the leader
 * writes Solr figures and that rollup definitions and schedules reach the aggregator and the
 * scheduler.
 */
package com.ixsadex.apollojj.component;

import static com.ixsadex.apollojj.ServiceHarness.call;
import static com.ixsadex.apollojj.ServiceHarness.configure;
import static com.ixsadex.apollojj.ServiceHarness.get;
import static com.ixsadex.apollojj.ServiceHarness.injector;
import static com.ixsadex.apollojj.ServiceHarness.select;
import static com.ixsadex.apollojj.ServiceHarness.waitForDoc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollojj.ServiceHarness.Answer;

import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.recipes.leader.LeaderLatch;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The metric writers' documents in "system_metrics" (which may hold documents of earlier runs). */
public class MetricLoggingComponentTest {
  /**
   * Configuration key that holds the metric writers' poll interval, in seconds.
   */
  private static final String POLL = "com.ixsadex.apollojj.metrics.poll.seconds";
  private static final String METRICS = "system_metrics";
  private static String since;

  @BeforeClass
  public static void pollEveryFiveSeconds() throws Exception {
    // Taken before the interval changes, in ISO-8601 form, so it can sit in a Solr range such as
    // timestamp_dt:[since TO *].
    since = Instant.now().toString();
    configure(POLL, "5");
  }

  @AfterClass
  public static void pollAsByDefault() throws Exception {
    configure(POLL, "300");
  }

  @Test
  public void everyKindOfMetricIsIndexedWithItsFields() throws Exception {
    // A random suffix keeps this run's metric names apart from documents that earlier runs left in
    // system_metrics.
    String name = "metricstest." + UUID.randomUUID().toString().substring(0, 8);
    MetricRegistry registry = injector().getInstance(MetricRegistry.class);
    Counter counter = registry.counter(name + ".counter");
    counter.inc(5);
    registry.register(name + ".gauge", (Gauge<Integer>) () -> 42);
    registry.register(name + ".text", (Gauge<String>) () -> "abc");
    registry.meter(name + ".meter").mark(3);
    registry.histogram(name + ".histogram").update(7);
    registry.timer(name + ".timer").update(2500, TimeUnit.MICROSECONDS);

    // The 120 s wait leaves room for the new 5 s interval to take effect and for a report to be
    // indexed.
    JsonNode doc = waitForDoc(METRICS, "name_s:\"" + name + ".counter\"", 120);
    assertEquals("counter", doc.get("type_s").getTextValue());
    assertNotEquals("solr", doc.get("server_type_s").getTextValue()); // this node's own type
    assertEquals(5, doc.get("count_l").getLongValue());
    assertTrue(doc.get("server_s").getTextValue().startsWith("127.0.0.1:"));
    assertEquals(42.0, field(name + ".gauge", "value_d").getDoubleValue(), 0);
    assertEquals("abc", field(name + ".text", "value_s").getTextValue());
    assertEquals(3, field(name + ".meter", "count_l").getLongValue());
    assertEquals("second", field(name + ".meter", "rate_units_s").getTextValue());
    assertTrue(field(name + ".meter", "mean_rate_d").getDoubleValue() > 0);
    assertEquals(7.0, field(name + ".histogram", "max_d").getDoubleValue(), 0);
    assertEquals("7", field(name + ".histogram", "values_ls").get(0).asText()); // text where the schema has no *_ls
    // 2500 µs were recorded and 2.5 is expected, because the harness sets metrics.duration-unit to
    // milliseconds.
    assertEquals(2.5, field(name + ".timer", "p50_d").getDoubleValue(), 0); // milliseconds
    assertEquals("2.5", field(name + ".timer", "values_ds").get(0).asText());
    assertEquals("milliseconds", field(name + ".timer", "duration_units_s").getTextValue());

    counter.inc(2); // the next report carries the increment since the last one
    // 5 plus 2 gives count_l 7, and the increment since the previous report is 2.
    waitForDoc(METRICS, "name_s:\"" + name + ".counter\" AND count_l:7 AND count_increment_l:2", 60);
  }

  @Test
  public void theSolrWriterIndexesCollectionAndNodeFigures() throws Exception {
    // Only Solr documents written since this class started are counted, so stale documents from
    // earlier runs cannot satisfy the wait.
    String recent = "server_type_s:solr AND timestamp_dt:[" + since + " TO *] AND name_s:";
    for (String figure : new String[] {"documentCount", "requestCount", "sizeInBytes", "queriesPerSecond"}) {
      assertTrue(waitForDoc(METRICS, recent + "solr.system_metrics." + figure, 120).has("value_d"));
    }
    // cpu and file descriptors where Solr reads them: on Java 9 and later, started as hosts.sh starts it
    JsonNode system = get("/v1/solrAdmin/default/admin/info/system?wt=json").json().get("system");
    for (String figure : new String[] {"memory.raw.used", "freePhysicalMemorySize", "processCpuTime", "openFileDescriptorCount"}) {
      // Memory figures are always expected; the other three only when Solr's system info reports
      // them.
      if (figure.startsWith("memory") || system.has(figure)) {
        JsonNode doc = waitForDoc(METRICS, recent + "\"solr." + figure + "\"", 60);
        assertTrue(figure, doc.has("value_d"));
        assertEquals("http://127.0.0.1:8983/solr", doc.get("base_url_s").getTextValue());
        assertEquals("127.0.0.1:8983_solr", doc.get("solr_node_name_s").getTextValue());
      }
    }
  }

  @Test
  public void onlyTheLeaderIndexesTheSolrFigures() throws Exception {
    SolrMetricLoggingComponent solr = injector().getInstance(SolrMetricLoggingComponent.class);
    // First makes sure that this node, as leader, is writing Solr figures.
    waitForDoc(METRICS, "server_type_s:solr AND timestamp_dt:[" + since + " TO *]", 120);
    solr.leaderLatch.close(LeaderLatch.CloseMode.NOTIFY_LEADER); // this node leaves the election
    try {
      String from = Instant.now().toString();
      Thread.sleep(16000); // three polls
      // 16 s covers three 5 s polls, during which no Solr figure may appear.
      assertEquals(0, select(METRICS, "server_type_s:solr AND timestamp_dt:[" + from + " TO *]").get("numFound").getLongValue());
      // This node's own metrics still arrive, so the absence above is not caused by a stopped
      // writer.
      waitForDoc(METRICS, "server_type_s:* AND -server_type_s:solr AND timestamp_dt:[" + from + " TO *]", 5);
    } finally {
      // Calling init again rejoins the election; it sits in finally so later tests still have a
      // leader writing Solr figures even when this test fails.
      solr.init(injector().getInstance(CuratorComponent.class), null, null); // and stands again
    }
    // Shows that Solr figures resume once the node has rejoined.
    waitForDoc(METRICS, "server_type_s:solr AND timestamp_dt:[" + Instant.now() + " TO *]", 60);
  }

  @Test
  public void theRollupDefinitionsAndSchedulesReachTheAggregatorAndTheScheduler() throws Exception {
    // saved once, 5 minutes after the start
    Answer delete = null;
    // Polls every 2 s for up to 400 s, which outlasts the 5 minutes before the schedules are
    // saved.
    for (long end = System.currentTimeMillis() + 400000; System.currentTimeMillis() < end; Thread.sleep(2000)) {
      if ((delete = get("/v1/scheduler/schedules/delete-old-metrics")).status == 200) break;
    }
    // If no 200 arrived within the window, this assertion fails on the last answer's status.
    assertEquals(200, delete.status);
    assertEquals("WEEK", delete.json().get("repeatUnit").getTextValue());
    JsonNode call = delete.json().get("callParams");
    assertEquals("solr://system_metrics/update", call.get("uri").getTextValue());
    // Every week, a Solr update with this delete-by-query body removes metrics older than 13
    // months.
    assertEquals("<delete><query>timestamp_dt:[* TO NOW-13MONTHS]</query></delete>",
        call.get("queryParams").get("stream.body").getTextValue());

    String aggregations = get("/v1/aggregator/aggregations").body;
    for (String kind : new String[] {"counters", "gauges", "histograms", "meters", "timers"}) {
      // Each of the five kinds gets an hourly and a daily rollup, ten in all; for example,
      // hourlyMetricsRollup-counters repeats by HOUR.
      for (String[] tier : new String[][] {{"hourly", "HOUR"}, {"daily", "DAY"}}) {
        String id = tier[0] + "MetricsRollup-" + kind;
        assertTrue(aggregations, aggregations.contains("\"" + id + "\""));
        JsonNode schedule = get("/v1/scheduler/schedules/" + id).json();
        assertEquals(tier[1], schedule.get("repeatUnit").getTextValue());
        // Each schedule POSTs to the aggregator's job endpoint for system_metrics, named by the
        // rollup's id.
        assertEquals("service://aggregator/jobs/system_metrics/" + id, schedule.get("callParams").get("uri").getTextValue());
        assertEquals("POST", schedule.get("callParams").get("method").getTextValue());
      }
    }
  }

  @Test
  public void aRollupDefinitionWithoutItsFlagsCatchesUpAndRollsUp() throws Exception {
    // A definition that holds only an id is accepted with 204.
    assertEquals(204, call("POST", "/v1/aggregator/aggregations", "{\"id\":\"flagless\"}").status);
    // Reads the stored definition straight from ZooKeeper to see the flag values the service
    // filled in.
    JsonNode stored = new ObjectMapper().readTree(injector().getInstance(CuratorComponent.class).get()
        .getData().forPath("/aggregator/aggregations/flagless"));
    // Both flags end up true even though the posted definition left them out.
    assertTrue(stored.toString(), stored.get("sourceCatchup").getBooleanValue() && stored.get("outputRollup").getBooleanValue());
  }

  /** The field of the newest document of the metric written since the test class began. */
  private static JsonNode field(String metric, String field) throws Exception {
    // A 30 s wait is used because the caller has already seen this run's first metric document
    // before asking for these fields.
    return waitForDoc(METRICS, "name_s:\"" + metric + "\" AND timestamp_dt:[" + since + " TO *]", 30).get(field);
  }
}
