package com.ixsadex.apollojj.common.models;

import com.ixsadex.apollojj.common.error.RESTError;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One entry of a History: what happened (type), to or in what (source: a service name or a process
 * id), when it started and ended, how it turned out (status), free-form details and the error, if
 * any. end and error may be set after construction.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HistoryEvent {
  public final Date start;
  public Date end;
  public final String source;
  public final String type;
  public final String status;
  public final Map<String, Object> details;
  public RESTError error;

  /**
   * A null details map becomes an empty one, so addDetail always has a map to add to.
   */
  @JsonCreator
  public HistoryEvent(@JsonProperty("start") Date start,
                      @JsonProperty("end") Date end,
                      @JsonProperty("source") String source,
                      @JsonProperty("type") String type,
                      @JsonProperty("status") String status,
                      @JsonProperty("details") Map<String, Object> details,
                      @JsonProperty("error") RESTError error) {
    this.start = start;
    this.end = end;
    this.source = source;
    this.type = type;
    this.status = status;
    this.details = details == null ? new HashMap<String, Object>() : details;
    this.error = error;
  }

  public void addDetail(String key, Object value) {
    details.put(key, value);
  }
}
