/*
 * Carries an HTTP status and an ErrorType, with a detail message, as a throwable. Every public
 * constructor ends in the private one, and toResponse turns the error into a JSON HTTP response
 * written by a freshly built shared-configuration ObjectMapper.
 */
package com.ixsadex.apollojj.common.error;

import com.ixsadex.apollojj.common.jackson.ObjectMapperFactory;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * An error that a REST call answers with: an HTTP status, an error type and details. It is a
 * checked Throwable but not an Exception, so "catch (Exception e)" does not swallow it.
 */
public class RESTError extends Throwable {
  private final int httpStatus;
  private final ErrorType type;

  public RESTError(Response.StatusType status, ErrorType type) {
    this(status, type, type.message);
  }

  public RESTError(Response.StatusType status, ErrorType type, String details) {
    this(status.getStatusCode(), type, details, null);
  }

  public RESTError(Response.StatusType status, ErrorType type, Throwable cause) {
    // The details become the cause's toString, or the text "null" when cause is null, through
    // String.valueOf.
    this(status, type, String.valueOf(cause), cause);
  }

  public RESTError(Response.StatusType status, ErrorType type, String details, Throwable cause) {
    this(status.getStatusCode(), type, details, cause);
  }

  /**
   * Used when reading JSON: the detail text comes from the "message" property, and no cause is
   * set.
   */
  @JsonCreator
  public RESTError(@JsonProperty("httpStatus") int httpStatus, @JsonProperty("type") ErrorType type,
                   @JsonProperty("message") String details) {
    this(httpStatus, type, details, null);
  }

  private RESTError(int httpStatus, ErrorType type, String details, Throwable cause) {
    super(details, cause);
    this.httpStatus = httpStatus;
    this.type = type;
  }

  public int getHttpStatus() {
    return httpStatus;
  }

  public ErrorType getType() {
    return type;
  }

  /**
   * Returns the type's generic message, unlike getMessage, which returns this instance's details;
   * null when type is null.
   */
  public String getErrorMessage() {
    return type == null ? null : type.message;
  }

  /**
   * Ignored so the localized message is not written as a separate JSON property.
   */
  @JsonIgnore
  @Override
  public String getLocalizedMessage() {
    return super.getLocalizedMessage();
  }

  public Response toResponse() {
    return Response.status(httpStatus)
        .type(MediaType.APPLICATION_JSON_TYPE)
        .entity(toJson())
        .build();
  }

  /**
   * Builds a new mapper on each call; a write failure becomes an unchecked IllegalStateException,
   * so toResponse declares nothing.
   */
  private String toJson() {
    try {
      return ObjectMapperFactory.create().writeValueAsString(this);
    } catch (Exception e) {
      throw new IllegalStateException("Could not write error as JSON", e);
    }
  }

  @Override
  public String toString() {
    return "RESTError{" + httpStatus + ", " + type + ", " + getMessage() + "}";
  }
}
