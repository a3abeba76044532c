/*
 * Bundles a validated value with the errors found for it. The value counts as valid exactly when
 * the error list is empty, and errors can be looked up by field name.
 */
package com.ixsadex.apollojj.pipeline.schema.validation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ValidationResult
{
  private final Object value;

  private final List<ValidationError> validationErrors;

  /**
   * Wraps the given list in a read-only view, so callers can't modify errors through getErrors,
   * but later changes to the passed list still show through.
   */
  public ValidationResult(Object value, List<ValidationError> errors) {
    this.value = value;
    this.validationErrors = Collections.unmodifiableList(errors);
  }

  public boolean isValid() {
    return validationErrors.size() == 0;
  }

  public Object getValue() {
    return value;
  }

  public List<ValidationError> getErrors() {
    return validationErrors;
  }

  public List<ValidationError> getErrorsForField(String name) {
    List<ValidationError> errors = new ArrayList<>();
    for (ValidationError error : validationErrors) {
      if (error.field.equals(name)) {
        errors.add(error);
      }
    }

    return errors;
  }

  /**
   * Returns codes in the order the errors were stored; an unknown field gives an empty list.
   */
  public List<String> getErrorCodesForField(String name) {
    List<String> errorCodes = new ArrayList<>();
    for (ValidationError error : getErrorsForField(name)) {
      if (error.field.equals(name)) {
        errorCodes.add(error.error);
      }
    }

    return errorCodes;
  }

  @Override
  public String toString() {
    return "ValidationResult{" +
        "value=" + value + 
        ", validationErrors=" + validationErrors +
        '}';
  }
}
