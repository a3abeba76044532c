package com.ixsadex.apollojj.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollojj.ServiceHarness;
import com.ixsadex.apollojj.common.models.CallMethod;
import com.ixsadex.apollojj.common.models.CallParams;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CallFactoryTest {
  private static CallFactory calls;
  private static String collection;

  @BeforeClass
  public static void createCollection() throws Throwable {
    calls = ServiceHarness.injector().getInstance(CallFactory.class);
    collection = ServiceHarness.createCollection("calltest", "default");
  }

  @AfterClass
  public static void deleteCollection() throws Throwable {
    ServiceHarness.deleteCollection(collection);
  }

  private static Map<String, Object> execute(CallParams params) throws Exception {
    return calls.buildCall(params).execute();
  }

  @Test
  public void httpCallReachesTheUrl() throws Exception {
    String ping = ServiceHarness.start() + "/v1/system/ping";
    // The method is null here, yet the ping still answers 200 with pong.
    Map<String, Object> answer = execute(new CallParams(ping, null, null, null, null));
    assertEquals(200, answer.get("status"));
    assertEquals("pong", answer.get("entity"));
  }

  @Test
  public void serviceCallFindsTheServiceInTheRegistryAndKeepsTheCallersUri() throws Exception {
    CallParams params = new CallParams("service://system/ping", CallMethod.GET, null, null, null);
    assertEquals("pong", execute(params).get("entity"));
    assertEquals("service://system/ping", params.uri);
    assertEquals("pong", execute(params).get("entity"));
  }

  @Test
  public void solrCallsPostUpdatesAndGetSearches() throws Exception {
    String add = "<add><doc><field name=\"id\">c1</field><field name=\"title_s\">called</field></doc></add>";
    String solr = "solr://" + collection;
    Map<String, Object> posted = execute(new CallParams(solr + "/update", CallMethod.POST, null, null, add));
    assertTrue(String.valueOf(posted), String.valueOf(posted.get("entity")).contains("<int name=\"status\">0</int>"));
    // The commit makes the document added above visible to the select that follows.
    execute(new CallParams(solr + "/update?commit=true", CallMethod.GET, null, null, null));
    Map<String, Object> found = execute(new CallParams(solr + "/select?q=title_s:called", null, null, null, null));
    assertEquals("application/xml", found.get("mimeType"));
    assertTrue(String.valueOf(found), String.valueOf(found.get("entity")).contains("numFound=\"1\""));
  }

  @Test
  public void queryStringsOfCallUrisReachTheService() throws Exception {
    Map<String, Object> names = execute(new CallParams("service://system/metricNames?prefix=nosuch", null, null, null, null));
    // The prefix nosuch matches no metric, so every kind comes back as an empty list, showing that
    // the query string reached the service.
    assertEquals("{\"gauges\":[],\"counters\":[],\"histograms\":[],\"meters\":[],\"timers\":[]}", names.get("entity"));
    // The x=a=b pair checks that the value's own '=' survives; echoParams=explicit makes Solr echo
    // the parameter back in its answer.
    Map<String, Object> echoed = execute(new CallParams("solr://" + collection + "/select?echoParams=explicit&x=a=b", null, null, null, null));
    assertTrue(String.valueOf(echoed), String.valueOf(echoed.get("entity")).contains("<str name=\"x\">a=b</str>"));
  }
}
