/*
 * Report parameters that add an integer num to the inherited date range.
 */
package com.ixsadex.apollojj.common.reports;

public class TopQueriesReportParams extends ReportParams {
  public Integer num;
}
