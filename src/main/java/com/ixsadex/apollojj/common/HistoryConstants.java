/*
 * ZooKeeper paths and settings for per-service history items.
 */
package com.ixsadex.apollojj.common;

public class HistoryConstants {
    public static final String ZK_HISTORY_PATH = "/history";
    public static final String ZK_SERVICE_PARAM = "service";
    /**
     * Evaluates to "/history/{service}/items", with {service} as a placeholder.
     */
    public static final String ZK_ITEM_HISTORY_PATH = ZK_HISTORY_PATH + "/{" + ZK_SERVICE_PARAM + "}/items";
    public static final int HISTORY_LENGTH = 50;
    public static final String SERVICE_NAME = "history";
}
