/*
 * Shared API path prefixes and Curator settings: the keys for the ZooKeeper connect string and
 * namespace, and their defaults.
 */
package com.ixsadex.apollojj.common;

public class Constants {
    public static final String API_PATH = "/v1";
    public static final String API_WILDCARD_PATH = API_PATH + "/*";
    public static final String API_OTHER_VERSION_PATH = "/*";
    public static final String CURATOR_ZK_CONNECT = "curator.zk.connect";
    public static final String CURATOR_NAMESPACE = "curator.namespace";
    public static final String DEFAULT_CURATOR_NAMESPACE = "lucid";
    public static final String DEFAULT_CURATOR_SERVICES_PATH = "/services";
}
