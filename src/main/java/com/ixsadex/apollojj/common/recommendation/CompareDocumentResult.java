/*
 * Orders DocumentResult objects by weight, highest first, by passing the two weights to
 * commons-lang ObjectUtils.compare in reverse; that method treats null as smaller, so results with
 * a null weight sort last.
 */
package com.ixsadex.apollojj.common.recommendation;

import java.util.Comparator;

import org.apache.commons.lang.ObjectUtils;

public class CompareDocumentResult implements Comparator<DocumentResult> {
    @Override
    public int compare(DocumentResult doc1, DocumentResult doc2) {
        Double doc1Weight = doc1.getWeight();
        Double doc2Weight = doc2.getWeight();
        return ObjectUtils.compare(doc2Weight, doc1Weight);
    }
}
