package com.ixsadex.apollojj.util;

/**
 * A version string that compares the way Maven orders versions, e.g. "1.2" &lt; "1.10" and
 * "1.0-SNAPSHOT" &lt; "1.0". Maven's maven-artifact does the parsing and comparing.
 */
public class ComparableVersion extends org.apache.maven.artifact.versioning.ComparableVersion {

  public ComparableVersion(String version) {
    super(version);
  }
}
