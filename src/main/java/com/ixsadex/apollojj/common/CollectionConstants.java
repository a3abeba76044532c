/*
 * Service names, REST paths and defaults for collections, their stopword and synonym services, and
 * the ZooKeeper path of collection data.
 */
package com.ixsadex.apollojj.common;

public class CollectionConstants {
    public static final String SERVICE_NAME = "collections";
    public static final String API_PATH = "/collections";
    public static final String DEFAULT_REQUEST_HANDLER = "select";
    public static final String ZK_COLLECTION_PATH = "/collections";
    /**
     * A URI template whose "{collection}" is a placeholder, e.g. "docs" gives /collections/docs.
     */
    public static final String ZK_COLLECTION_URI_TEMPLATE = ZK_COLLECTION_PATH + "/{collection}";
    public static final String STOPWORDS_SERVICE_NAME = "stopwords";
    public static final String STOPWORDS_API_PATH = "/stopwords";
    public static final String SYNONYMS_SERVICE_NAME = "synonyms";
    public static final String SYNONYMS_API_PATH = "/synonyms";
    public static final String DEFAULT_QUERY_PROFILE = "default";
    public static final String DEFAULT_INDEX_PROFILE = "default";
}
