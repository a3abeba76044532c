/*
 * Default pipeline IDs for indexing and querying, and a header key name.
 */
package com.ixsadex.apollojj.common;

public class PipelineConstants {
    public static final String DEFAULT_INDEX_PIPELINE_ID = "default";
    public static final String DEFAULT_QUERY_PIPELINE_ID = "default";
    
    public static final String HEADERS_ACCEPT_COLLECTION_IDS_KEY = "acceptCollectionIds";
}
