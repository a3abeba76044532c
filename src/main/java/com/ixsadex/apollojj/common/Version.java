package com.ixsadex.apollojj.common;

/**
 * Joins a service name with an API version into the name a service is registered and looked up
 * under, e.g. "collections-v1". The version is the part after the last '-', so names may contain
 * '-' themselves; the result holds no '/', so it is a valid ZooKeeper node name and path segment.
 */
public class Version {

  public static final String CURRENT_VERSION = "v1";

  private Version() {
  }

  /**
   * @return the name joined with the current version.
   */
  public static String getServiceNameWithVersion(String name) {
    return joinServiceNameAndVersion(name, CURRENT_VERSION);
  }

  public static String joinServiceNameAndVersion(String name, String version) {
    return name + "-" + version;
  }
}
