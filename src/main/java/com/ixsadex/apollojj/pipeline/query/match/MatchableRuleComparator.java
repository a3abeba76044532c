package com.ixsadex.apollojj.pipeline.query.match;

import java.util.Comparator;

/**
 * Compare match strategies:
 * - compare first field as a result of match strategy
 */
public class MatchableRuleComparator implements Comparator<MatchableRule> {
  @Override
  public int compare(MatchableRule o1, MatchableRule o2) {
    // Follows enum declaration order: EXACT, PHRASE, REGEX, then MATCH. Rules with equal
    // strategies compare as 0 whatever their keywords.
    return (o1.getStrategy().compareTo(o2.getStrategy()));
  }
}
