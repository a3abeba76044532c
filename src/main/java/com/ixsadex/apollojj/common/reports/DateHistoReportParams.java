/*
 * Report parameters that add a time interval to the inherited date range.
 */
package com.ixsadex.apollojj.common.reports;

public class DateHistoReportParams extends ReportParams {

  public String timeInterval;
}
