/*
 * Declares each collection error as a constant whose initializer registers it with the shared
 * ErrorType registry when the class loads, so a code reused within COL makes loading fail.
 */
package com.ixsadex.apollojj.common.error;

/**
 * The errors of the collections service, registered under "COL".
 */
public class CollectionErrors {
  public static final String COMPONENT = "COL";

  public static final ErrorType Unknown = register(0, "An unknown Collection error occurred");
  public static final ErrorType NotExists = register(1, "Collection does not exist");
  public static final ErrorType InvalidName = register(2, "Invalid collection name");

  private static ErrorType register(int code, String message) {
    return ErrorType.register(COMPONENT, code, message);
  }
}
