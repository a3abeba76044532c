/*
 * Forwards HTTP requests to another service and hands its reply back as a JAX-RS Response. Each
 * verb method builds a request with buildProxyRequest (URL, query parameters, path, every incoming
 * header, and for PUT and POST the body). It then executes the request with the matching Jersey
 * client call and converts the ClientResponse with clientResponseToResponse. Headers and status
 * are copied unchanged in both directions.
 */
package com.ixsadex.apollojj.resources;

import com.google.common.base.Optional;
import com.ixsadex.apollojj.component.ClientComponent;
import com.ixsadex.apollojj.component.ConfigurationComponent;
import com.ixsadex.apollojj.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollojj.component.HistoryStore;
import com.ixsadex.apollojj.rest.CuratorRegisteredResource;
import com.ixsadex.apollojj.rest.RequestParams;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractProxyResource extends CuratorRegisteredResource {
  private static final Logger log = LoggerFactory.getLogger(AbstractProxyResource.class);

  private final ClientComponent client;

  protected AbstractProxyResource(final CuratorServiceRegistryComponent serviceRegistry,
                                  final HistoryStore historyStore,
                                  final ConfigurationComponent config,
                                  final ClientComponent client,
                                  final ServletContext context) throws Exception {
    super(serviceRegistry, historyStore, config, context);
    this.client = client;
  }

  /**
   * HEAD carries no body; Optional.absent tells buildProxyRequest to attach none.
   */
  public Response proxyHeadRequest(String baseUrl, String path, HttpHeaders headers, RequestParams params) throws Exception {
    WebResource.Builder builder;
    ClientResponse response;

    builder = buildProxyRequest(client, baseUrl, path, headers, params, Optional.<InputStream>absent());
    response = builder.head();
    return clientResponseToResponse(response);
  }

  /**
   * GET, OPTIONS and DELETE likewise send no body; only PUT and POST forward one.
   */
  public Response proxyGetRequest(String baseUrl, String path, HttpHeaders headers, RequestParams params) throws Exception {
    WebResource.Builder builder;
    ClientResponse response;

    builder = buildProxyRequest(client, baseUrl, path, headers, params, Optional.<InputStream>absent());
    response = builder.get(ClientResponse.class);
    return clientResponseToResponse(response);
  }

  public Response proxyOptionsRequest(String baseUrl, String path, HttpHeaders headers, RequestParams params) throws Exception {
    WebResource.Builder builder;
    ClientResponse response;

    builder = buildProxyRequest(client, baseUrl, path, headers, params, Optional.<InputStream>absent());
    response = builder.options(ClientResponse.class);
    return clientResponseToResponse(response);
  }

  /**
   * The entity stream is wrapped with Optional.of, which rejects null, and is read fully into
   * memory before sending.
   */
  public Response proxyPutRequest(String baseUrl, String path, HttpHeaders headers, RequestParams params, InputStream entity) throws Exception {
    WebResource.Builder builder;
    ClientResponse response;

    builder = buildProxyRequest(client, baseUrl, path, headers, params, Optional.of(entity));
    response = builder.put(ClientResponse.class);
    return clientResponseToResponse(response);
  }

  public Response proxyPostRequest(String baseUrl, String path, HttpHeaders headers, RequestParams params, InputStream entity) throws Exception {
    WebResource.Builder builder;
    ClientResponse response;

    builder = buildProxyRequest(client, baseUrl, path, headers, params, Optional.of(entity));
    response = builder.post(ClientResponse.class);
    return clientResponseToResponse(response);
  }

  public Response proxyDeleteRequest(String baseUrl, String path, HttpHeaders headers, RequestParams params) throws Exception {
    WebResource.Builder builder;
    ClientResponse response;

    builder = buildProxyRequest(client, baseUrl, path, headers, params, Optional.<InputStream>absent());
    response = builder.delete(ClientResponse.class);
    return clientResponseToResponse(response);
  }

  /**
   * Query parameters are applied before path is appended to baseUrl. Every value of a repeated
   * header is added separately, so a header sent twice reaches the target twice.
   */
  public static WebResource.Builder buildProxyRequest(ClientComponent client, String baseUrl, String path, HttpHeaders headers, RequestParams queryParams, Optional<InputStream> entity) throws IOException {
    WebResource.Builder builder;

    builder = client.getJerseyClient().resource(baseUrl).queryParams(queryParams).path(path).getRequestBuilder();

    for (String key : headers.getRequestHeaders().keySet()) {
      for (String value : headers.getRequestHeader(key)) {
        builder = builder.header(key, value);
      }
    }

    if (entity.isPresent()) {
      // The whole body is buffered as bytes, consuming the input stream; the trace log decodes it
      // as UTF-8 only when trace is enabled.
      byte[] body = IOUtils.toByteArray(entity.get());
      if (log.isTraceEnabled()) {
        log.trace("proxying body: {}", new String(body, Charset.forName("UTF-8")));
      }
      builder = builder.entity(body);
    }

    return builder;
  }

  /**
   * Copies the status and every header value, then hands the reply's entity stream on without
   * reading it here.
   */
  public static Response clientResponseToResponse(ClientResponse r) {
    Response.ResponseBuilder rb = Response.status(r.getStatus());
    for (Map.Entry<String, List<String>> entry : r.getHeaders().entrySet()) {
      for (String value : entry.getValue()) {
        rb.header(entry.getKey(), value);
      }
    }

    rb.entity(r.getEntityInputStream());
    return rb.build();
  }
}
