package com.ixsadex.apollojj.pipeline.schema.validation;

import com.ixsadex.apollojj.common.error.ErrorType;
import com.ixsadex.apollojj.common.error.RESTError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.Response;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A 400 answer to a value that does not fit its schema. It carries every ValidationError found,
 * written as "validationErrors", so the client sees each field that failed and why; the message
 * sums them up, e.g. "Validation failed: rules[0].group: number.too.small (-1)".
 */
public class RESTValidationError extends RESTError {
  public static final String COMPONENT = "VAL";

  public static final ErrorType InvalidValue = ErrorType.register(COMPONENT, 0, "Validation failed");

  private final List<ValidationError> validationErrors;

  public RESTValidationError(final List<ValidationError> validationErrors) {
    super(Response.Status.BAD_REQUEST, InvalidValue, describe(validationErrors));
    this.validationErrors = Collections.unmodifiableList(new ArrayList<>(validationErrors));
  }

  public RESTValidationError(final ValidationError... validationErrors) {
    this(Arrays.asList(validationErrors));
  }

  @JsonProperty("validationErrors")
  public List<ValidationError> getValidationErrors() {
    return validationErrors;
  }

  private static String describe(final List<ValidationError> errors) {
    StringBuilder message = new StringBuilder(InvalidValue.message);
    String separator = ": ";
    for (ValidationError error : errors) {
      message.append(separator).append(error.field).append(": ").append(error.error);
      if (error.exception.isPresent()) {
        message.append(" (").append(error.exception.get().getMessage()).append(")");
      } else if (error.value != null) {
        message.append(" (").append(error.value).append(")");
      }
      separator = "; ";
    }
    return message.toString();
  }
}
