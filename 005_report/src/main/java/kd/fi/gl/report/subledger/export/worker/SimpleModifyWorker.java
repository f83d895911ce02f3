/*
 * Passes every row through its consume step and rewrites only opening-balance rows, clearing
 * bookeddate and setting period to 0. It builds no summary products and is always enabled.
 */
package kd.fi.gl.report.subledger.export.worker;

import kd.bos.algo.RowMeta;
import kd.fi.gl.report.subledger.export.SubLedgerQueryContext;
import kd.fi.gl.report.subledger.export.SubLedgerRow;

public class SimpleModifyWorker extends AbstractSummaryWorker<SubLedgerRow, SubLedgerRow> {

    @Override
    public SubLedgerRow createNextProduct(SubLedgerRow preSumProduct, SubLedgerRow nextGoods) {
        return null;
    }

    @Override
    public boolean needConsumeNext(SubLedgerRow currentProduct, SubLedgerRow nextGoods) {
        return true;
    }

    @Override
    public void consumeGoods(SubLedgerRow ignore, SubLedgerRow goods) {
        // Rows of any type other than begin are left unchanged.
        switch (goods.rowType()) {
            case begin:
                modifyBeginRow(goods);
                break;
            default:
                break;

        }
    }

    /**
     * These values are resolved from the query context that is current when the worker is
     * constructed.
     */
    protected final SubLedgerQueryContext context = SubLedgerQueryContext.getCurrent();
    protected final RowMeta rowMeta = context.getRowMeta();
    protected final int bookDateIndex = rowMeta.getFieldIndex("bookeddate");
    protected final int periodIndex = rowMeta.getFieldIndex("period");

    protected void modifyBeginRow(SubLedgerRow beginRow) {
        beginRow.setValue(bookDateIndex, null);
        beginRow.setValue(periodIndex, 0L);
    }

    @Override
    public boolean isEnable() {
        return true;
    }
}
