package com.ixsadex.apollojj.common.models;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A call that the scheduler service makes from startTime on, every interval repeatUnits (e.g.
 * "HOUR", "DAY", "WEEK"), until endTime when one is set, while active. creatorType and creatorId
 * tell who made it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Schedule {
  public final String id;
  public final String creatorType;
  public final String creatorId;
  public final Date createTime;
  public final Date startTime;
  public final Date endTime;
  public final String repeatUnit;
  public final int interval;
  public final boolean active;
  public final CallParams callParams;

  @JsonCreator
  public Schedule(@JsonProperty("id") String id,
                  @JsonProperty("creatorType") String creatorType,
                  @JsonProperty("creatorId") String creatorId,
                  @JsonProperty("createTime") Date createTime,
                  @JsonProperty("startTime") Date startTime,
                  @JsonProperty("endTime") Date endTime,
                  @JsonProperty("repeatUnit") String repeatUnit,
                  @JsonProperty("interval") int interval,
                  @JsonProperty("active") boolean active,
                  @JsonProperty("callParams") CallParams callParams) {
    this.id = id;
    this.creatorType = creatorType;
    this.creatorId = creatorId;
    this.createTime = createTime;
    this.startTime = startTime;
    this.endTime = endTime;
    this.repeatUnit = repeatUnit;
    this.interval = interval;
    this.active = active;
    this.callParams = callParams;
  }
}
