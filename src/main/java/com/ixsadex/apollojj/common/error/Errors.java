/*
 * Registers the general error types in ErrorType's shared registry as the class initializes, in
 * declaration order, so a repeated code throws IllegalStateException and the class fails to load.
 */
package com.ixsadex.apollojj.common.error;

/**
 * The general errors, registered under "GEN".
 */
public class Errors {
  public static final String COMPONENT = "GEN";

  public static final ErrorType Unknown = register(0, "An unknown error occurred");
  public static final ErrorType General = register(1, "An error occurred");
  public static final ErrorType ApiVersion = register(2, "Unsupported API version");
  public static final ErrorType JsonMapping = register(3, "Could not map JSON");
  public static final ErrorType JsonUnknown = register(4, "Unknown JSON property");
  public static final ErrorType WebApplication = register(5, "Web application error");
  public static final ErrorType ZooKeeper = register(6, "ZooKeeper error");

  /**
   * Fixes the component, so each id reads GEN-code, e.g. ZooKeeper's id is GEN-6.
   */
  private static ErrorType register(int code, String message) {
    return ErrorType.register(COMPONENT, code, message);
  }
}
