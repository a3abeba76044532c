/*
 * Service name and ZooKeeper path under which configurations are kept.
 */
package com.ixsadex.apollojj.common;

public class ConfigurationConstants {
    public static final String ZK_CONFIGURATIONS_PATH = "/configurations";
    public static final String SERVICE_NAME = "configurations";
}
