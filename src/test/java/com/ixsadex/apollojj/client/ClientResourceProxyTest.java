/*
 * Unit test of ClientResourceProxy.getDeserializedEntity, using hand-built Jersey ClientResponse
 * objects and no server. A body in RESTError's own JSON form keeps its type and message. A
 * non-JSON body yields a JsonMapping error whose message ends with that body, and an empty body
 * yields type Unknown. In every case the HTTP status is kept.
 */
package com.ixsadex.apollojj.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollojj.common.JerseyClientFactory;
import com.ixsadex.apollojj.common.error.Errors;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.common.jackson.ObjectMapperFactory;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.core.header.InBoundHeaders;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ClientResourceProxyTest {
  private final Client client = JerseyClientFactory.create(new MetricRegistry(), ObjectMapperFactory.create());

  @Test
  public void nonSuccessAnswersBecomeRESTErrors() throws Exception {
    // This is the body the service itself would send for this error, produced by
    // RESTError.toResponse.
    String sent = (String) new RESTError(422, Errors.JsonUnknown, "unknown field 'x'").toResponse().getEntity();
    RESTError unprocessable = errorOf(422, sent);
    assertEquals(422, unprocessable.getHttpStatus());
    assertEquals(Errors.JsonUnknown, unprocessable.getType());
    assertEquals("unknown field 'x'", unprocessable.getMessage());

    RESTError gateway = errorOf(502, "<html>Bad gateway</html>");
    assertEquals(502, gateway.getHttpStatus());
    assertEquals(Errors.JsonMapping, gateway.getType());
    assertTrue(gateway.getMessage(), gateway.getMessage().endsWith(": <html>Bad gateway</html>"));

    RESTError empty = errorOf(503, "");
    assertEquals(503, empty.getHttpStatus());
    assertEquals(Errors.Unknown, empty.getType());
  }

  private RESTError errorOf(int status, String body) throws Exception {
    InBoundHeaders headers = new InBoundHeaders();
    // Every response declares application/json, so the HTML case checks a body that contradicts
    // its declared type.
    headers.putSingle("Content-Type", "application/json");
    ClientResponse response = new ClientResponse(status, headers,
        new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), client.getMessageBodyWorkers());
    try {
      ClientResourceProxy.getDeserializedEntity(new GenericType<String>(String.class), response);
    } catch (RESTError e) {
      return e;
    }
    // fail throws, so the return null only satisfies Java's rule that every path returns a value.
    fail("no error for " + status);
    return null;
  }
}
