package com.ixsadex.apollojj.common.models;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * What is needed to make a call: a URI whose scheme picks the kind of call (e.g. "solr://",
 * "service://", "http://"), the method, query parameters, headers and an optional body. The maps
 * are never null and are the object's own copies, so callers may add to them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CallParams {
  public String uri;
  public CallMethod method;
  public Map<String, String> queryParams;
  public Map<String, String> headers;
  public Object entity;

  public CallParams() {
    this(null, null, null, null, null);
  }

  @JsonCreator
  public CallParams(@JsonProperty("uri") String uri,
                    @JsonProperty("method") CallMethod method,
                    @JsonProperty("queryParams") Map<String, String> queryParams,
                    @JsonProperty("headers") Map<String, String> headers,
                    @JsonProperty("entity") Object entity) {
    this.uri = uri;
    this.method = method;
    this.queryParams = queryParams == null ? new HashMap<String, String>() : new HashMap<>(queryParams);
    this.headers = headers == null ? new HashMap<String, String>() : new HashMap<>(headers);
    this.entity = entity;
  }

  @Override
  public String toString() {
    return "CallParams{uri='" + uri + "', method=" + method + ", queryParams=" + queryParams + ", headers=" + headers +
        ", entity=" + entity + "}";
  }
}
