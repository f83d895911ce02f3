/*
 * Merges consecutive begin rows that share base dimensions into one new begin row (rowtype "1").
 * Its end amounts are their sum and it is dated at the end of the org's start period. The input
 * begin rows are recycled, while other rows pass through. currentDimensionBeginRow keeps a copy of
 * the last emitted begin row, so a new one is created only when the base dimension changes.
 */
package kd.fi.gl.report.subledger.export.worker;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.report.subledger.export.SubLedgerRow;
import kd.fi.gl.util.GLApp;

/**
 * 生产期初商品
 */
public class BeginBalanceWorker extends SubLedgerSummaryWorker {

    private SubLedgerRow currentDimensionBeginRow;

    @Override
    public boolean needConsumeNext(SubLedgerRow currentProduct, SubLedgerRow nextGoods) {
        // Merges only begin rows whose base dimensions match the pending product.
        return super.needConsumeNext(currentProduct, nextGoods)
                && isBaseDimensionMatched(currentProduct, nextGoods)
                && nextGoods.isBegin();
    }
    @Override
    public void consumeGoods(SubLedgerRow current, SubLedgerRow nextDetailRow) {
        current.setValue(endLocalIndex, current.getBigDecimal(endLocalIndex).add(
                nextDetailRow.getBigDecimal(endLocalIndex)));
        if(endForIndex != -1){
            current.setValue(endForIndex, current.getBigDecimal(endForIndex).add(
                    nextDetailRow.getBigDecimal(endForIndex)));
        }
        if(isShowQtySum){
            current.setValue(endQtyIndex, current.getBigDecimal(endQtyIndex).add(
                    nextDetailRow.getBigDecimal(endQtyIndex)));
        }
    }

    /**
     * 输出条件
     *
     * @param currentProduct 当前正在加工处理的商品
     * @param nextGoods      下一个生产商品
     * @return 是否需要输出
     */
    @Override
    public boolean needOutputCurrent(SubLedgerRow currentProduct, SubLedgerRow nextGoods) {
        // Emits when the dimension changes or a non-begin row arrives, so begin rows of one
        // dimension separated by other rows are not merged.
        return super.needOutputCurrent(currentProduct, nextGoods)
                /* 前后期初不能合并 */
                && (!isBaseDimensionMatched(currentProduct,nextGoods) || !nextGoods.isBegin());
    }

    @Override
    protected void beforeOutputCurrentProduct(SubLedgerRow current) {
        super.beforeOutputCurrentProduct(current);
        // A copy is kept because the emitted row itself travels on to later processors.
        currentDimensionBeginRow = current.copy();
    }

    @Override
    public boolean needThrowNextGoods(SubLedgerRow goods) {
        return goods.isBegin();
    }

    @Override
    public SubLedgerRow createNextProduct(SubLedgerRow preSumProduct, SubLedgerRow nextDetailRow) {
        // A new product is needed only at the very start or when the dimension differs from the
        // last emitted begin row. Example: after emitting, a detail row of the same dimension
        // returns null, so current becomes null and the details pass through without a second
        // begin row.
        boolean needCreateNext = (preSumProduct == null && currentDimensionBeginRow == null)
                || !isBaseDimensionMatched(currentDimensionBeginRow, nextDetailRow);
        if(needCreateNext){
            return doCreateProduct(nextDetailRow);
        }
        return null;
    }

    private SubLedgerRow doCreateProduct(SubLedgerRow rowToCopy) {
        SubLedgerRow newCurrent = new SubLedgerRow("1");
        getCopyFields().forEach(column->newCurrent.setValue(rowMeta.getFieldIndex(column), rowToCopy.get(column)));
        // The period is the context's start period for the row's org, and the booked date is that
        // period's end date.
        Long periodID = context.getStartPeriod(rowToCopy.getLong("org"));
        newCurrent.setValue(rowMeta.getFieldIndex("period"), periodID);
        DynamicObject periodDyo = context.getPeriodFromCache(periodID);
        newCurrent.setValue(rowMeta.getFieldIndex("bookeddate"), periodDyo.getDate("enddate"));
        newCurrent.setValue(rowMeta.getFieldIndex("desc"), ResManager.loadKDString("期初余额","AbstractSummaryWorker_0", GLApp.instance.reportModule()));
        newCurrent.setValue(dcIndex, "0");
        return newCurrent;
    }
}
