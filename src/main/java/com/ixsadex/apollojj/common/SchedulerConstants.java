/*
 * Scheduler service name, REST and ZooKeeper paths, and parameter names, held as interface
 * constants.
 */
package com.ixsadex.apollojj.common;

public interface SchedulerConstants {
    public static final String API_PATH = "/scheduler";
    public static final String SERVICE_NAME = "scheduler";
    public static final String ZK_SCHEDULES_PATH = "/schedules";
    public static final String P_ID = "id";
    public static final String P_SCHEDULE = "schedule";
    public static final String P_TRIGGER = "trigger";
}
