/*
 * Gives a stage's query parameter name and its matchable rules.
 */
package com.ixsadex.apollojj.pipeline.query.match;

import java.util.List;

public interface MatchableStageConfig {
  String getQueryParam();

  List<? extends MatchableRule> getRules();
}
