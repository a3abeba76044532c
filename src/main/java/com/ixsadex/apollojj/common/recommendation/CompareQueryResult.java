/*
 * Orders QueryResult objects by weight, highest first, by comparing the second argument's Float
 * weight with the first's; a null weight throws NullPointerException.
 */
package com.ixsadex.apollojj.common.recommendation;

import java.util.Comparator;

public class CompareQueryResult implements Comparator<QueryResult> {
    @Override
    public int compare(final QueryResult doc1, final QueryResult doc2) {
        final Float doc1Weight = doc1.getWeight();
        final Float doc2Weight = doc2.getWeight();
        // sort in descending order of weight
        return doc2Weight.compareTo(doc1Weight);
    }
}
