/*
 * Report parameters with an integer num and a field name, plus the date range.
 */
package com.ixsadex.apollojj.common.reports;

public class TopNReportParams extends ReportParams {

  public Integer num;
  public String field;
}
