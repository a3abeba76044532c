package com.ixsadex.apollojj.common.error;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A kind of error: the component that owns it, a code unique within that component, and a message.
 * Each one is registered once, when the class holding its constant loads.
 */
public class ErrorType {
  private static final Map<String, ErrorType> registry = new ConcurrentHashMap<String, ErrorType>();

  public final String component;
  public final int code;
  public final String message;

  @JsonCreator
  public ErrorType(@JsonProperty("component") String component, @JsonProperty("code") int code,
                   @JsonProperty("message") String message) {
    this.component = component;
    this.code = code;
    this.message = message;
  }

  public static ErrorType register(String component, int code, String message) {
    ErrorType type = new ErrorType(component, code, message);
    if (registry.putIfAbsent(type.getId(), type) != null) {
      throw new IllegalStateException("Error code " + type.getId() + " is already registered");
    }
    return type;
  }

  public String getId() {
    return component + "-" + code;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ErrorType && ((ErrorType) o).getId().equals(getId());
  }

  @Override
  public int hashCode() {
    return getId().hashCode();
  }

  @Override
  public String toString() {
    return getId() + ": " + message;
  }
}
