/*
 * Holds one row of a report result, a key with its count, percentage and token, built from JSON
 * through the annotated constructor.
 */
package com.ixsadex.apollojj.common.reports;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class Bucket {
  public String key;
  public Integer count;
  public Float percentage;
  public String token;

  /**
   * Jackson fills each argument from the JSON property of that name; an absent property arrives as
   * null.
   */
  @JsonCreator
  public Bucket(@JsonProperty("key") String key,
                @JsonProperty("count") Integer count,
                @JsonProperty("percentage") Float percentage,
                @JsonProperty("token") String token) {
    this.key = key;
    this.count = count;
    this.percentage = percentage;
    this.token = token;
  }

  @Override
  public String toString() {
    return "Bucket [key=" + this.key + ", count=" + this.count + ", percentage=" + this.percentage + ", token=" + this.token + "]";
  }
}
