/*
 * Tests the history REST API. It covers events added at service level and per item, listing
 * services and items, reading events back field by field, and clearing them. It also checks the
 * cap on stored events and the case where an item history is created first.
 */
package com.ixsadex.apollojj.resources;

import static com.ixsadex.apollojj.ServiceHarness.call;
import static com.ixsadex.apollojj.ServiceHarness.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;

public class HistoryResourceTest {
  /**
   * EVENT fills every event field, so the round trip can be checked field by field. The same text
   * is stored both at service level and as item "one".
   */
  private static final String EVENT =
      "{\"start\":1000,\"end\":2000,\"source\":\"tester\",\"type\":\"run\",\"status\":\"ok\",\"details\":{\"n\":1}}";

  @Test
  public void serviceAndItemHistoriesAreAddedListedReadAndCleared() throws Exception {
    assertEquals(204, call("PUT", "/v1/history/histtest", EVENT).status);
    assertEquals(204, call("PUT", "/v1/history/histtest/items/one", EVENT).status);
    assertTrue(get("/v1/history").body.contains("\"histtest\""));
    // The item list is an exact JSON array of item names.
    assertEquals("[\"one\"]", get("/v1/history/histtest/items").body);
    JsonNode event = get("/v1/history/histtest").json().get("events").get(0);
    assertEquals(1000, event.get("start").getLongValue());
    assertEquals(2000, event.get("end").getLongValue());
    assertEquals("tester", event.get("source").getTextValue());
    assertEquals("run", event.get("type").getTextValue());
    assertEquals("ok", event.get("status").getTextValue());
    assertEquals(1, event.get("details").get("n").getIntValue());
    // The item's stored event matches the service's event as a whole JSON tree.
    assertEquals(event, get("/v1/history/histtest/items/one").json().get("events").get(0));

    assertEquals(204, call("DELETE", "/v1/history/histtest/items/one", null).status);
    // After a delete, reading the history gives 204 No Content, not 404.
    assertEquals(204, get("/v1/history/histtest/items/one").status);
    assertEquals(204, call("DELETE", "/v1/history/histtest", null).status);
    assertEquals(204, get("/v1/history/histtest").status);
    assertFalse(get("/v1/history").body.contains("\"histtest\""));
  }

  @Test
  public void historyKeepsTheLatestFiftyEvents() throws Exception {
    // Posts 51 events, e1 to e51, to one service.
    for (int i = 1; i <= 51; i++) {
      call("PUT", "/v1/history/histcap", "{\"start\":" + i + ",\"type\":\"e" + i + "\"}");
    }
    JsonNode events = get("/v1/history/histcap").json().get("events");
    assertEquals(50, events.size());
    // Only 50 are kept. The oldest, e1, is dropped, and the rest stay oldest first, so index 0 is
    // e2 and index 49 is e51.
    assertEquals("e2", events.get(0).get("type").getTextValue());
    assertEquals("e51", events.get(49).get("type").getTextValue());
  }

  @Test
  public void serviceWhoseFirstHistoryIsAnItemsGetsServiceHistoryToo() throws Exception {
    assertEquals(204, call("PUT", "/v1/history/histitems/items/one", EVENT).status);
    // Adding an item history does not give its service any events; the service read is still 204.
    assertEquals(204, get("/v1/history/histitems").status);
    assertEquals(204, call("PUT", "/v1/history/histitems", EVENT).status);
    // A later service-level PUT works and gives exactly one service event.
    assertEquals(1, get("/v1/history/histitems").json().get("events").size());
  }
}
