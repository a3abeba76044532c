/*
 * Defines the four match strategies and their JSON form: each is written as its lowercased name,
 * and parsing finds a strategy by name in any letter case.
 */
package com.ixsadex.apollojj.pipeline.query.match;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonValue;

/**
 * Declaration order sets compareTo, so rules sorted by strategy put EXACT first and MATCH last.
 */
public enum MatchStrategy {
  EXACT,
  PHRASE,
  REGEX,
  MATCH;

  @JsonCreator
  public static MatchStrategy forValue(final String strategy) {
    for (MatchStrategy value : MatchStrategy.values()) {
      if (value.toString().equalsIgnoreCase(strategy)) {
        return value;
      }
    }
    // A null input also ends here, since equalsIgnoreCase(null) is false for every constant.
    throw new IllegalArgumentException("Unknown MatchStrategy type: " + strategy);
  }

  @Override
  @JsonValue
  public String toString() {
    return super.toString().toLowerCase();
  }
}
