/*
 * Service name and REST path for reports.
 */
package com.ixsadex.apollojj.common;

public class ReportingConstants {
    public static final String SERVICE_NAME = "reports";
    public static final String API_PATH = "/reports";
}
