/*
 * Gives a rule's match strategy and the keyword it holds.
 */
package com.ixsadex.apollojj.pipeline.query.match;

public interface MatchableRule {
  MatchStrategy getStrategy();

  String getKeyword();
}
