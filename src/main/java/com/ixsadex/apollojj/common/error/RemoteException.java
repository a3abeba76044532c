package com.ixsadex.apollojj.common.error;

/**
 * A failure of a call to another node, with the URL that failed.
 */
public class RemoteException extends Exception {
  private final String url;

  public RemoteException(String url, String message, Throwable cause) {
    super(message, cause);
    this.url = url;
  }

  public String getUrl() {
    return url;
  }
}
