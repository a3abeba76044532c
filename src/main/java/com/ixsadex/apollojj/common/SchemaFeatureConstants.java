/*
 * Service name and REST path for the dynamic schema feature.
 */
package com.ixsadex.apollojj.common;

public class SchemaFeatureConstants {
    public static final String API_PATH = "/dynamicSchema";
    public static final String SERVICE_NAME = "dynamicSchema";
}
