/*
 * Base report parameters: a date range given as start and end strings.
 */
package com.ixsadex.apollojj.common.reports;

public class ReportParams {

  public String dateRangeStart;
  public String dateRangeEnd;

}
