/*
 * Connection settings for one search cluster: an id, a connect string, a cloud flag and optional
 * client and buffer tuning values. The id, connect string and cloud flag are fixed at
 * construction, and the optional values, all boxed, stay null when unset. Jackson builds instances
 * through the eight-argument constructor, and the isCloud getter maps back to the same "cloud"
 * key. Identity rests on the id alone, which newId relies on to copy a cluster under another name.
 */
package com.ixsadex.apollojj.common.models;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Represents local or remote searchClusters.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchCluster {

  /**
   * Id string for the cluster named "default".
   */
  public static final String DEFAULT_CLUSTER = "default";

  private final String id;
  private final boolean isCloud;
  private final String connectString;

  // Optional zkClientTimeout
  private Integer zkClientTimeout;
  /**
   * Null means not given, like the other Integer settings below.
   */
  private Integer zkConnectTimeout;

  private Integer bufferCommitWithin;
  private Integer bufferFlushInterval;
  private Integer bufferSize;

  /**
   * Leaves all timeout and buffer settings null.
   */
  public SearchCluster(String id, String connectString, boolean isCloud) {
    super();
    this.id = id;
    this.connectString = connectString;
    this.isCloud = isCloud;
  }

  /**
   * Constructor (used by jackson)
   */
  @JsonCreator
  public SearchCluster(@JsonProperty("id") String id, @JsonProperty("connectString") String connectString,
                       @JsonProperty("zkClientTimeout") Integer zkClientTimeout,
                       @JsonProperty("zkConnectTimeout") Integer zkConnectTimeout,
                       @JsonProperty("cloud") boolean isCloud,
                       @JsonProperty("bufferCommitWithin") Integer bufferCommitWithin,
                       @JsonProperty("bufferFlushInterval") Integer bufferFlushInterval,
                       @JsonProperty("bufferSize") Integer bufferSize) {
    super();
    this.id = id;
    this.connectString = connectString;
    this.isCloud = isCloud;
    this.zkClientTimeout = zkClientTimeout;
    this.zkConnectTimeout = zkConnectTimeout;
    this.bufferCommitWithin = bufferCommitWithin;
    this.bufferFlushInterval = bufferFlushInterval;
    this.bufferSize = bufferSize;
  }

  public boolean isCloud() {
    return isCloud;
  }

  public String getConnectString() {
    return connectString;
  }

  public String getId() {
    return id;
  }

  /**
   * Returns a new instance with every setting copied and only the id replaced; the original is
   * unchanged.
   */
  public SearchCluster newId(String id) {
    return new SearchCluster(id, connectString, zkClientTimeout, zkConnectTimeout, isCloud, bufferCommitWithin,
                             bufferFlushInterval, bufferSize);
  }

  public Integer getZkClientTimeout() {
    return zkClientTimeout;
  }

  public Integer getZkConnectTimeout() {
    return zkConnectTimeout;
  }

  public Integer getBufferCommitWithin() {
    return bufferCommitWithin;
  }

  public Integer getBufferFlushInterval() {
    return bufferFlushInterval;
  }

  public Integer getBufferSize() {
    return bufferSize;
  }

  /**
   * Compares ids only: two clusters with the same id but different connect strings are equal, and
   * hashCode follows the same rule.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // instanceof lets subclasses compare equal to a base instance with the same id.
    if (!(o instanceof SearchCluster)) return false;

    SearchCluster that = (SearchCluster) o;

    // Null-safe: two null ids count as equal, and a null id never equals a non-null one.
    return !(id != null ? !id.equals(that.id) : that.id != null);
  }

  @Override
  public int hashCode() {
    return id != null ? id.hashCode() : 0;
  }

  @Override
  public String toString() {
    StringBuffer buff = new StringBuffer();
    buff.append("SearchCluster{" + "id='" + id + "'" + ", isCloud=" + isCloud + ", connectString='" + connectString +
                "'");

    // Optional settings appear in the text only when set, so an unconfigured cluster prints just
    // id, isCloud and connectString.
    if (zkClientTimeout != null)
      buff.append(", zkClientTimeout=" + zkClientTimeout);
    if (zkConnectTimeout != null)
      buff.append(", zkConnectTimeout=" + zkConnectTimeout);

    if (bufferCommitWithin != null) buff.append(", bufferCommitWithin=" + bufferCommitWithin);
    if (bufferFlushInterval != null) buff.append(", bufferFlushInterval=" + bufferFlushInterval);
    if (bufferSize != null) buff.append(", bufferSize=" + bufferSize);

    buff.append("}");

    return buff.toString();
  }
}
