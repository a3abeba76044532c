/*
 * Checks version routing: /api answers "v1" as plain text, a request under another version is
 * refused with 400 and a message naming the running version, and the /v1 root answers "ok".
 */
package com.ixsadex.apollojj.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollojj.ServiceHarness;
import com.ixsadex.apollojj.ServiceHarness.Answer;

import org.junit.Test;

public class ApiVersionTest {

  @Test
  public void apiAnswersTheCurrentVersionAndRefusesOthers() throws Exception {
    assertEquals("v1", ServiceHarness.get("/api").body);
    Answer v2 = ServiceHarness.get("/api/v2/configurations");
    assertEquals(400, v2.status);
    assertTrue(v2.body, v2.body.contains("Wrong version, running version is v1"));
  }

  @Test
  public void v1RootAnswersOk() throws Exception {
    Answer root = ServiceHarness.get("/v1");
    assertEquals(200, root.status);
    assertEquals("ok", root.body);
  }
}
