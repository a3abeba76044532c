/*
 * Service name and REST path for search logs.
 */
package com.ixsadex.apollojj.common;

public class SearchLogsConstants {
    public static final String SERVICE_NAME = "searchLogs";
    public static final String API_PATH = "/searchLogs";
}
