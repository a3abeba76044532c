/*
 * Carries a read-only snapshot of one collection's figures: document count, request count, qps,
 * size in bytes and last modification time. Jackson builds it from JSON through the annotated
 * constructor. After that the fields are final and are only exposed through getters and toString.
 */
package com.ixsadex.apollojj.common.models;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class CollectionMetrics {
    private final String collectionId;
    private final long documentCount;
    private final long requestCount;
    private final double qps;
    private final long sizeInBytes;
    private final Date lastModified;

    @JsonCreator
    public CollectionMetrics(
            @JsonProperty("collectionId") String collectionId,
            @JsonProperty("documentCount") long documentCount,
            @JsonProperty("requestCount") long requestCount,
            @JsonProperty("qps") double qps,
            @JsonProperty("sizeInBytes") long sizeInBytes,
            @JsonProperty("lastModified") Date lastModified) {
        this.collectionId = collectionId;
        this.documentCount = documentCount;
        this.requestCount = requestCount;
        this.qps = qps;
        this.sizeInBytes = sizeInBytes;
        // The Date is stored and returned as the same instance without copying, and a null value
        // passes through unchanged.
        this.lastModified = lastModified;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public long getDocumentCount() {
        return documentCount;
    }

    public long getRequestCount() {
        return requestCount;
    }

    public double getQps() {
        return qps;
    }

    public long getSizeInBytes() {
        return sizeInBytes;
    }

    public Date getLastModified() {
        return lastModified;
    }

    @Override
    public String toString() {
        // Lists every field in declaration order, printing lastModified through Date.toString and
        // a null as "null".
        return "CollectionMetrics [collectionId=" + collectionId + ", documentCount=" + documentCount
            + ", requestCount=" + requestCount + ", qps=" + qps + ", sizeInBytes=" + sizeInBytes + ", lastModified="
            + lastModified + "]";
    }
}
