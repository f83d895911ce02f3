/*
 * Drops summary rows of types 3, 4 and 5 that carry no detail rows, editing the batch in place and
 * returning that same list.
 */
package kd.fi.gl.report.subledger.export.worker;

import java.util.List;

import kd.fi.gl.report.subledger.export.SubLedgerQueryContext;
import kd.fi.gl.report.subledger.export.SubLedgerRow;

public class NoZeroSumAmountWorker extends AbstractWorker<SubLedgerRow, SubLedgerRow> {
    private final int detailCountIndex = SubLedgerQueryContext.getCurrent().getRowMeta().getFieldIndex("detailcount");

    @Override
    protected List<SubLedgerRow> process(List<SubLedgerRow> batchEntries) {
        // For example, a type 4 row with detailcount 0 is removed, while a type 1 or 2 row, or any
        // row with a count of 1 or more, stays.
        batchEntries.removeIf(
                row -> ("4".equals(row.getString("rowtype")) || "3".equals(row.getString("rowtype")) || "5".equals(row.getString("rowtype")))
                        && row.getInteger(detailCountIndex) == 0);
        return batchEntries;
    }

    @Override
    public boolean isEnable() {
        return SubLedgerQueryContext.getCurrent().getStateChart().noZeroSumAmount();
    }
}
