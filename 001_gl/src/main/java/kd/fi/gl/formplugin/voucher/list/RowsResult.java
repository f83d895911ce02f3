/*
 * Mutable holder for a list of rows, an int bill data count and a list of summary results. The
 * constructor sets all three, and each has a plain getter and setter. References are stored as
 * given, so callers share the lists they pass in or get back.
 */
package kd.fi.gl.formplugin.voucher.list;

import java.util.List;

import kd.bos.algo.Row;
import kd.bos.entity.list.SummaryResult;

public class RowsResult {
  private List<Row> dealRows;
  private int billDataCount;
  private List<SummaryResult> summaryResults;

  public RowsResult(List<Row> dealRows, int billDataCount, List<SummaryResult> summaryResults) {
    this.dealRows = dealRows;
    this.billDataCount = billDataCount;
    this.summaryResults = summaryResults;
  }

  public List<Row> getDealRows() {
    return dealRows;
  }

  public int getBillDataCount() {
    return billDataCount;
  }

  public List<SummaryResult> getSummaryResults() {
    return summaryResults;
  }

  public void setDealRows(List<Row> dealRows) {
    this.dealRows = dealRows;
  }

  public void setBillDataCount(int billDataCount) {
    this.billDataCount = billDataCount;
  }

  public void setSummaryResults(List<SummaryResult> summaryResults) {
    this.summaryResults = summaryResults;
  }
}
