/*
 * Adds a daily total row (rowtype "3") after each run of detail rows that share a booked date. It
 * runs only when the state chart enables daily summaries. Products start from detail rows and
 * absorb only detail rows. They are emitted when the next detail row has another booked date or a
 * rowtype "4" row arrives, and every input row passes through.
 */
package kd.fi.gl.report.subledger.export.worker;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.report.subledger.export.SubLedgerRow;
import kd.fi.gl.util.GLApp;

public class DailySummaryWorker extends SubLedgerSummaryWorker {

    @Override
    public boolean needConsumeNext(SubLedgerRow currentProduct, SubLedgerRow nextGoods) {
        return super.needConsumeNext(currentProduct, nextGoods)
                && "2".equals(nextGoods.getString("rowtype"));
    }

    @Override
    public SubLedgerRow createNextProduct(SubLedgerRow preSumProduct, SubLedgerRow nextDetailRow) {
        // Rows that are not detail rows start no product, so no daily total opens on a begin or
        // other summary row.
        return "2".equals(nextDetailRow.getString("rowtype"))? doCreateProduct(nextDetailRow) : null;
    }

    private SubLedgerRow doCreateProduct(SubLedgerRow rowToCopy) {
        SubLedgerRow newCurrent = new SubLedgerRow("3");
        getCopyFields().forEach(column->newCurrent.setValue(rowMeta.getFieldIndex(column), rowToCopy.get(column)));
        newCurrent.setValue(rowMeta.getFieldIndex("period"), rowToCopy.get(rowMeta.getFieldIndex("period")));
        newCurrent.setValue(rowMeta.getFieldIndex("bookeddate"), rowToCopy.get(rowMeta.getFieldIndex("bookeddate")));
        newCurrent.setValue(rowMeta.getFieldIndex("desc"), ResManager.loadKDString("本日合计","AbstractSummaryWorker_1", GLApp.instance.reportModule()));
        return newCurrent;
    }

    @Override
    public boolean needOutputCurrent(SubLedgerRow currentProduct, SubLedgerRow nextGoods) {
        if(currentProduct == null){
            return false;
        }
        String rowType = nextGoods.getString("rowtype");
        if ("4".equals(rowType)) {
            return true;
        } else if ("2".equals(rowType)) {
            // Example: with a pending total for day D1, a detail row of D2 emits it, and the loop
            // then starts a new total from that D2 row. A D1 row is simply absorbed.
            return currentProduct.getDate("bookeddate").compareTo(nextGoods.getDate("bookeddate")) != 0;
        }
        // Other row types neither close nor feed the daily total.
        return false;
    }

    @Override
    public boolean isEnable() {
        return context.getStateChart().showDailySummary();
    }
}
