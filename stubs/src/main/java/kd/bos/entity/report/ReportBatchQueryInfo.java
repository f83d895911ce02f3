// Stand-in for the host platform: ReportBatchQueryInfo, written from its callers.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;

/** The batch a report query runs for, when the host splits a large query into batches. */
public class ReportBatchQueryInfo {
    private List<Row> currentBatchRows = new ArrayList<>();
    private CachedDataSet batchBy;
    private boolean largeData;
    private int countPerBatch;
    public List<Row> getCurrentBatchRows() { return currentBatchRows; }
    public void setCurrentBatchRows(List<Row> currentBatchRows) { this.currentBatchRows = currentBatchRows; }
    public CachedDataSet getBatchBy() { return batchBy; }
    public void setBatchBy(CachedDataSet batchBy) { this.batchBy = batchBy; }
    public boolean isLargeData() { return largeData; }
    public int getCountPerBatch() { return countPerBatch; }
    public void setCountPerBatch(int countPerBatch) { this.countPerBatch = countPerBatch; }
    public void setLargeData(boolean largeData) { this.largeData = largeData; }
}
