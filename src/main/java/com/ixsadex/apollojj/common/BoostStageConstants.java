/*
 * Format strings for Solr boosting, filled with String.format. One family builds the boost query
 * parser and a map(query(...)) function, the other an edismax bq clause with an optional weight.
 */
package com.ixsadex.apollojj.common;

public class BoostStageConstants {
    public static final String BOOST_QPARSER_FORMAT = "{!boost b=$%s}";
    public static final String BOOST_QPARSER_PARAM_NAME = "bbq";
    public static final String BQ_QPARSER_FORMAT = "{!edismax bq=$%s}";
    public static final String BQ_QPARSER_PARAM_NAME = "bqq";
    /**
     * Formatting with "brand", "acme", "2" gives map(query({!field f='brand' v='acme'}), 0, 0, 1,
     * 2); the NOWEIGHT form drops the last argument.
     */
    public static final String BOOST_FORMAT_FIELD = "map(query({!field f='%s' v='%s'}), 0, 0, 1, %s)";
    public static final String BOOST_FORMAT_FIELD_NOWEIGHT = "map(query({!field f='%s' v='%s'}), 0, 0, 1)";
    public static final String BQ_FORMAT_FIELD = "%s:%s^%s";
    public static final String BQ_FORMAT_FIELD_NOWEIGHT = "%s:%s";
    public static final String QUERY_FORMAT = "$%s";
    public static final String BQ_QUERY_PARAM_NAME = "bq";
    public static final String BOOST_QUERY_PARAM_NAME = "boost";
    public static final String CONFIG_BOOST_METHOD_PARAM_NAME = "query-param";
    public static final String CONFIG_BOOST_METHOD_PARSER_NAME = "query-parser";
}
