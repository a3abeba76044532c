package com.ixsadex.apollojj.common.recommendation;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One recommended document: its id and its weight. CompareDocumentResult orders these by weight,
 * highest first.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DocumentResult {
    private final String docId;
    private final Double weight;

    @JsonCreator
    public DocumentResult(@JsonProperty("docId") String docId,
                          @JsonProperty("weight") Double weight) {
        this.docId = docId;
        this.weight = weight;
    }

    public String getDocId() {
        return docId;
    }

    public Double getWeight() {
        return weight;
    }
}
