/*
 * Service name and REST path for nodes.
 */
package com.ixsadex.apollojj.common;

public class NodesConstants {
    public static final String SERVICE_NAME = "nodes";
    public static final String API_PATH = "/nodes";
}
