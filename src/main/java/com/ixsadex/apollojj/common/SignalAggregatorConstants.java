/*
 * Names shared by the signal aggregator: service and ZooKeeper paths, document field names,
 * request parameter and action names, pipeline IDs, and an enum that tells event records from
 * aggregated ones. The names are plain string constants with no checks, so any change must match
 * the documents and requests already using them.
 */
package com.ixsadex.apollojj.common;

public class SignalAggregatorConstants {
    public static final String SERVICE_NAME = "aggregator";
    public static final String SERVICE_PATH = "/aggregator";
    public static final String ZK_AGGREGATIONS_PATH = "/aggregations";
    /**
     * F_EVENT_ID maps to the plain id field, while the other field names carry a suffix such as
     * _s, _t, _ss, _dt, _d or _i.
     */
    public static final String F_EVENT_ID = "id";
    public static final String F_DOC_ID = "doc_id_s";
    public static final String F_QUERY = "query_s";
    public static final String F_QUERY_ANALYZED = "query_t";
    public static final String F_QUERY_ORIGINAL = "query_orig_s";
    public static final String F_FILTERS = "filters_s";
    public static final String F_FILTERS_ORIGINAL = "filters_orig_ss";
    public static final String F_TIMESTAMP = "timestamp_dt";
    public static final String F_FLAG = "flag_s";
    public static final String F_TYPE = "type_s";
    public static final String F_AGGR_TYPE = "aggr_type_s";
    public static final String F_WEIGHT = "weight_d";
    public static final String F_COUNT = "count_i";
    public static final String F_USER_ID = "user_id_s";
    public static final String F_SESSION_ID = "session_id_s";
    public static final String F_AGGR_JOB_ID = "aggr_job_id_s";
    public static final String F_AGGR_ID = "aggr_id_s";

    public static final String PARAM_POSITION = "position";

    /**
     * A_ACTION holds the name "action", and the next three constants are the values used alongside
     * it.
     */
    public static final String A_ACTION = "action";
    public static final String A_STATUS = "status";
    public static final String A_RUN = "run";
    public static final String A_STOP = "stop";

    public static final String P_TYPES = "types";
    public static final String P_FIELDS = "fields";
    public static final String P_AGGREGATOR = "aggregator";
    public static final String P_RANGE = "range";
    public static final String P_TIME = "time";
    public static final String P_REMOVE = "remove";
    public static final String P_ANY_AGGR = "any_aggr";
    public static final String P_ROLLING = "rolling";
    public static final String P_SYNC = "sync";
    public static final String P_SORT = "sort";

    /**
     * IDs of the pipelines for signal ingestion and for the default and rollup aggregations.
     */
    public static final String SIGNALS_INGEST_PIPELINE = "signals_ingest";
    public static final String AGGREGATOR_DEFAULT_PIPELINE = "aggr_default";
    public static final String AGGREGATOR_ROLLUP_PIPELINE = "aggr_rollup";

    /**
     * Two record kinds; name() yields "EVENT" or "AGGREGATED".
     */
    public static enum SignalRecordType {
        EVENT, AGGREGATED
    }

}
