/*
 * Adds an integer n to the top-queries parameters and their date range.
 */
package com.ixsadex.apollojj.common.reports;

public class LessThanNReportParams extends TopQueriesReportParams {
  public Integer n;
}
