package com.ixsadex.apollojj.solr.client;

/**
 * Solr's Collections API.
 */
public class CollectionsAPI {

    /**
     * The parameters of a CREATE: the collection's name, shards, replicas and config set.
     */
    public static class CreateCollectionCmd {
        public String name;
        public Integer numShards;
        public Integer replicationFactor;
        public String collectionConfigName;
    }
}
