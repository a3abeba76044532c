/*
 * Service name, REST path and configuration keys for blobs, with a default value for each
 * configurable setting.
 */
package com.ixsadex.apollojj.common;

public class BlobConstants {
    public static final String NAME = "blobs";
    public static final String API_PATH = "/blobs";
    public static final String CONFIG_SUBSET = "com.ixsadex.apollojj.blobs";
    /**
     * Keys extend CONFIG_SUBSET, e.g. "com.ixsadex.apollojj.blobs.buffer.size.bytes".
     */
    public static final String BUFFER_SIZE = CONFIG_SUBSET + ".buffer.size.bytes";
    public static final String MAX_SIZE = CONFIG_SUBSET + ".max.size.bytes";
    public static final String SOLR_COLLECTION = CONFIG_SUBSET + ".solr.collection";
    public static final String READ_BATCH_SIZE = CONFIG_SUBSET + ".solr.read.batch.size";
    /**
     * The interval key is in milliseconds, matching DEFAULT_CLEANUP_INTERVAL.
     */
    public static final String CLEANUP_INTERVAL =  CONFIG_SUBSET + ".solr.cleanup.interval.ms";

    public static final int DEFAULT_BUFFER_SIZE = 16 * 1024 * 1024; // 16 MB
    /**
     * 1024 × 1024 × 1024 = 1073741824, which still fits in an int (maximum 2147483647).
     */
    public static final int DEFAULT_MAX_SIZE = 1024 * 1024 * 1024; // 1 GB
    public static final String DEFAULT_COLLECTION = "system_blobs";
    public static final int DEFAULT_READ_BATCH_SIZE = 10;
    /**
     * 1000 ms × 60 × 5 = 300000 ms, i.e. five minutes.
     */
    public static final int DEFAULT_CLEANUP_INTERVAL = 1000 * 60 * 5;
}
