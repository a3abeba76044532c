package com.ixsadex.apollojj.resources;

import static com.ixsadex.apollojj.ServiceHarness.call;
import static com.ixsadex.apollojj.ServiceHarness.get;
import static com.ixsadex.apollojj.ServiceHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollojj.config.ApolloConfigurationFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;

public class ConfigurationResourceTest {

  @Test
  public void propertiesAreWrittenToZooKeeperListedAndRecordedInHistory() throws Exception {
    // PUT and POST both set a property, and each answers 204.
    assertEquals(204, call("PUT", "/v1/configurations/conftest.color", "blue").status);
    assertEquals(204, call("POST", "/v1/configurations/conftest.shape", "round").status);
    // waitFor is given the expected value and its body is asserted, so the read returns the raw
    // value, not JSON.
    assertEquals("blue", waitFor("/v1/configurations/conftest.color", "blue").body);
    waitFor("/v1/configurations?prefix=conftest", "round");

    JsonNode listed = get("/v1/configurations?prefix=conftest").json();
    assertEquals("blue", listed.get("conftest.color").getTextValue());
    assertEquals("round", listed.get("conftest.shape").getTextValue());
    // With verbose=true each key maps to an array of entries, each holding a location and a value.
    JsonNode locations = get("/v1/configurations?pattern=conftest.color&verbose=true").json().get("conftest.color");
    assertEquals("zk://lucid/conf", locations.get(0).get("location").getTextValue());
    assertEquals("blue", locations.get(0).get("value").getTextValue());

    // Each change is logged under the "configurations-v1" history service, with one item per key.
    JsonNode events = get("/v1/history/configurations-v1/items/conftest.color").json().get("events");
    assertEquals("setProperty", events.get(0).get("type").getTextValue());
    assertEquals("blue", events.get(0).get("details").get("conftest.color").getTextValue());
  }

  @Test
  public void localFilesAreReadFromARelativeConfDir() throws Exception {
    File dir = new File("target/conftest");
    dir.mkdirs();
    Files.write(new File(dir, "config-local.properties").toPath(), "conftest.local=yes\n".getBytes(StandardCharsets.UTF_8));
    // The relative path is resolved from the working directory. The property is cleared in finally
    // so that later tests use the default configuration.
    System.setProperty("apollo.conf.dir", "./target/conftest");
    try {
      assertEquals("yes", new ApolloConfigurationFactory().createConfiguration().getString("conftest.local"));
    } finally {
      System.clearProperty("apollo.conf.dir");
    }
  }

  @Test
  public void unsetKeyHasNoContent() throws Exception {
    // An unset key answers 204 No Content rather than 404.
    assertEquals(204, get("/v1/configurations/conftest.unset").status);
  }

  @Test
  public void prefixMatchesTheStartOfKeysOnly() throws Exception {
    JsonNode curator = get("/v1/configurations?prefix=curator").json();
    assertTrue(curator.has("curator.zk.connect"));
    // "zk" occurs inside "curator.zk.connect" but not at its start, so the key is not listed for
    // that prefix.
    assertFalse(get("/v1/configurations?prefix=zk").json().has("curator.zk.connect"));
  }
}
