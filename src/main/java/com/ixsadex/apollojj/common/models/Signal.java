/*
 * Generic signal record: an id, a timestamp, a type and a free-form parameter map. Both
 * constructors fill in what is missing, a random UUID for a null id and the current time for a
 * null timestamp, and Jackson goes through the static create factory. The string constants name
 * common keys.
 */
package com.ixsadex.apollojj.common.models;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Model class for a generic signal that encapsulates basic information, like signal type, as well as details about
 * the actual signal itself (i.e. query, weight).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Signal {

  public static final String DOC_ID = "docId";
  public static final String QUERY = "query";
  public static final String FILTER_QUERIES = "filterQueries";
  public static final String COLLECTION = "collection";
  public static final String WEIGHT = "weight";
  public static final String COUNT = "count";
  public static final String USER_ID = "userId";
  public static final String SESSION_ID = "sessionId";
  public static final String PARAMS_PREFIX = "params.";

  public final String id;
  public final Date timestamp;
  public String type;

  /**
   * Owned by the signal; constructors copy entries in rather than keeping the caller's map.
   */
  public final Map<String,Object> params = new HashMap<>();

  public Signal(String id, Date timestamp, String type, Map<String, Object> params) {
    if (id == null)
      id = UUID.randomUUID().toString();

    this.id = id;

    // Cloned so later changes to the caller's Date do not move this signal's timestamp.
    this.timestamp = (timestamp != null) ? (Date)timestamp.clone() : new Date();
    this.type = type;
    if (params != null)
      this.params.putAll(params);
  }

  /**
   * Varargs are read as key, value, key, value; keys go through String.valueOf, and an odd
   * trailing key with no value is ignored. For example, ("query", "shoes", "weight", 2) gives
   * {query=shoes, weight=2}.
   */
  public Signal(String id, Date timestamp, String type, Object... params) {
    // The cast picks the Map constructor, which sets id and timestamp defaults, instead of calling
    // this varargs constructor again.
    this(id, timestamp, type, (Map<String, Object>)null);

    if (params != null) {
      // params are alternating key/value pairs
      for (int i=0; i < params.length - 1; i+=2) {
        this.params.put(String.valueOf(params[i]), params[i+1]);
      }
    }
  }

  @JsonCreator
  public static Signal create(@JsonProperty("id") String id,
                              @JsonProperty("timestamp") Date timestamp,
                              @JsonProperty("type") String type,
                              @JsonProperty("params") Map<String,Object> params) {
    return new Signal(id, timestamp, type, params);
  }
}
