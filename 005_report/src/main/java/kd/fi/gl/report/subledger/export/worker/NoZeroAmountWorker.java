/*
 * Filters a stream of ledger rows so that the non-leaf rows of a base dimension are kept only once
 * a leaf row for that dimension has appeared. Non-leaf rows are held in curDimRows until the first
 * leaf row flushes them ahead of itself. After that, later non-leaf rows of the same dimension
 * pass straight through. The state lives in fields and survives between process calls, so one
 * dimension can span several batches.
 */
package kd.fi.gl.report.subledger.export.worker;

import java.util.ArrayList;
import java.util.List;

import kd.fi.gl.report.subledger.export.SubLedgerQueryContext;
import kd.fi.gl.report.subledger.export.SubLedgerRow;

public class NoZeroAmountWorker extends SubLedgerSummaryWorker {

    // 当前汇总行不为0 同基础汇总维度列汇总前的行需要放在一起处理
    private final List<SubLedgerRow> curDimRows = new ArrayList<>(8);

    // 当前基础维度
    private SubLedgerRow curDimRow;

    // 当前基础维度下可见行 false-仅初期 true-可见业务合计
    private boolean curDimHaveVoucher = false;


    @Override
    protected List<SubLedgerRow> process(List<SubLedgerRow> batchEntries) {
        List<SubLedgerRow> result = new ArrayList<>(batchEntries.size());
        for (SubLedgerRow curRow : batchEntries) {
            // Seeds the reference row from the first row, so that row always counts as matching.
            if (curDimRow == null) {
                // 第一条
                curDimRow = curRow.copy();
            }

            // 当前行同维度
            if (isBaseDimensionMatched(curRow, curDimRow)) {
                // 科目数据
                if (!curRow.isLeaf()) {
                    if (curDimHaveVoucher) {
                        result.add(curRow);
                    } else {
                        curDimRows.add(curRow);
                    }

                } else {
                    // 分录行 添加之前结存信息
                    result.addAll(curDimRows);
                    curDimRows.clear();
                    result.add(curRow);

                    curDimHaveVoucher = true;
                }

            } else {
                // 开启下一个基础维度判定
                curDimRows.clear();
                // The row that opens a new dimension is buffered whatever its leaf flag is, and
                // the visible flag is reset.
                curDimRows.add(curRow);

                curDimHaveVoucher = false;
                curDimRow = curRow.copy();
            }
        }

        return result;
    }

    @Override
    public SubLedgerRow createNextProduct(SubLedgerRow preSumProduct, SubLedgerRow nextGoods) {
        // No summary products are built here; all filtering is done in process.
        return null;
    }

    @Override
    public boolean isEnable() {
        return SubLedgerQueryContext.getCurrent().getStateChart().noZeroAmount();
    }
}
