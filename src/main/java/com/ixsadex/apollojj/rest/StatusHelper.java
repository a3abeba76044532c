package com.ixsadex.apollojj.rest;

import javax.ws.rs.core.Response;

/**
 * Status lookups that also work for codes Response.Status does not list, such as 418 or 422.
 */
public class StatusHelper {

  private StatusHelper() {
  }

  /**
   * The Response.Status constant when there is one, so it can be compared with ==, and otherwise
   * a status type with the code, its family and a generic reason phrase.
   */
  public static Response.StatusType fromStatusCode(final int statusCode) {
    Response.Status status = Response.Status.fromStatusCode(statusCode);
    if (status != null) {
      return status;
    }

    final Response.Status.Family family = getFamily(statusCode);
    return new Response.StatusType() {
      @Override
      public int getStatusCode() {
        return statusCode;
      }

      @Override
      public Response.Status.Family getFamily() {
        return family;
      }

      @Override
      public String getReasonPhrase() {
        return "HTTP " + statusCode;
      }

      @Override
      public String toString() {
        return getReasonPhrase();
      }
    };
  }

  /**
   * The family of the code's hundreds digit; codes outside 100-599 are OTHER.
   */
  public static Response.Status.Family getFamily(int statusCode) {
    switch (statusCode / 100) {
      case 1:
        return Response.Status.Family.INFORMATIONAL;
      case 2:
        return Response.Status.Family.SUCCESSFUL;
      case 3:
        return Response.Status.Family.REDIRECTION;
      case 4:
        return Response.Status.Family.CLIENT_ERROR;
      case 5:
        return Response.Status.Family.SERVER_ERROR;
      default:
        return Response.Status.Family.OTHER;
    }
  }
}
