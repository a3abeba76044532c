/*
 * Report parameters for a histogram over a field, with range bounds and interval.
 */
package com.ixsadex.apollojj.common.reports;

public class HistoReportParams extends ReportParams {
  public String field;
  public String rangeStart;
  public String rangeEnd;
  public String interval;
}
