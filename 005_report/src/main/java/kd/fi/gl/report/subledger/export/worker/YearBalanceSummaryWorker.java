/*
 * Builds type 5 year-to-date rows from the type 4 period totals. Running sums kept in fields carry
 * each output product's amounts into the next product. Each year row therefore starts from the
 * previous cumulative figure and then adds its own period total. The sums restart at zero when the
 * period number is 1, and when needOutputCurrent has seen a dimension change, which
 * beforeOutputCurrentProduct then acts on. For example, a debit of 100 in period 1 and 50 in
 * period 2 give year rows of 100 and 150.
 */
package kd.fi.gl.report.subledger.export.worker;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.report.subledger.export.SubLedgerQueryContext;
import kd.fi.gl.report.subledger.export.SubLedgerRow;
import kd.fi.gl.util.GLApp;

/**
 * 输入： 本期合计&科目行
 * 输出： 业务汇总&本年合计&科目行
 * 任务： 整理本年合计
 */
public class YearBalanceSummaryWorker extends SubLedgerSummaryWorker {
    /**
     * These redeclare the inherited index lookups against the same row meta, so they hold the same
     * values.
     */
    private final RowMeta rowMeta = SubLedgerQueryContext.getCurrent().getRowMeta();
    private final int debitLocalIndex = rowMeta.getFieldIndex("debitlocal");
    private final int creditLocalIndex = rowMeta.getFieldIndex("creditlocal");

    /**
     * Cumulative totals of the last output product, used as the starting amounts of the next year
     * row.
     */
    private BigDecimal debitLocal = BigDecimal.ZERO;
    private BigDecimal creditLocal = BigDecimal.ZERO;
    private BigDecimal debitFor = BigDecimal.ZERO;
    private BigDecimal creditFor = BigDecimal.ZERO;

    private BigDecimal debitQty = BigDecimal.ZERO;
    private BigDecimal creditQty = BigDecimal.ZERO;

    @Override
    public boolean needThrowNextGoods(SubLedgerRow goods) {
        // Only existing type 5 rows return true.
        return "5".equals(goods.getString("rowtype"));
    }

    // 基础维度是否已变更
    private boolean isBaseDimensionChanged = false;

    @Override
    protected void beforeOutputCurrentProduct(SubLedgerRow current) {
        super.beforeOutputCurrentProduct(current);

        // Captures the finished product's totals as the base for the next year row. Foreign and
        // quantity sums are captured only when those columns are in use; otherwise they keep their
        // previous values.
        debitLocal = current.getBigDecimal(debitLocalIndex);
        creditLocal = current.getBigDecimal(creditLocalIndex);

        // 更新数据
        if (debitForIndex != -1 && creditForIndex != -1) {
            debitFor = current.getBigDecimal(debitForIndex);
            creditFor = current.getBigDecimal(creditForIndex);
        }

        if (isShowQtySum) {
            debitQty = current.getBigDecimal(debitQtyIndex);
            creditQty = current.getBigDecimal(creditQtyIndex);
        }

        // On a dimension change the captured totals are discarded, so the next dimension starts
        // from zero.
        if (isBaseDimensionChanged) {
            debitLocal = BigDecimal.ZERO;
            creditLocal = BigDecimal.ZERO;
            debitFor = BigDecimal.ZERO;
            creditFor = BigDecimal.ZERO;

            debitQty = BigDecimal.ZERO;
            creditQty = BigDecimal.ZERO;

            isBaseDimensionChanged = false;
        }
    }

    @Override
    public void consumeGoods(SubLedgerRow current, SubLedgerRow nextDetailRow) {
        super.consumeGoods(current, nextDetailRow);
        // 消除计数
        String rowType = nextDetailRow.getString("rowtype");
        // Unlike the inherited +1, the count becomes the detailcount of the type 4 row consumed,
        // or 0 for a type 5 row, so it is not a running total. For example, a period total with 3
        // details gives 3.
        int detailCount = 0;
        if ("4".equals(rowType)) {
            detailCount = nextDetailRow.getInteger(detailCountIndex);
        }
        current.setValue(detailCountIndex, detailCount);
    }

    @Override
    public boolean needConsumeNext(SubLedgerRow currentProduct, SubLedgerRow nextGoods) {
        return super.needConsumeNext(currentProduct, nextGoods) &&
                ("4".equals(nextGoods.getString("rowtype")) || "5".equals(nextGoods.getString("rowtype")));
    }

    @Override
    public boolean needOutputCurrent(SubLedgerRow currentProduct, SubLedgerRow nextGoods) {
        if (currentProduct == null) {
            return false;
        }

        // This is the only place the dimension-change flag is set, so the reset in
        // beforeOutputCurrentProduct depends on this check having run for the same transition.
        isBaseDimensionChanged = !isBaseDimensionMatched(currentProduct, nextGoods);
        boolean isPeriodMatched = Objects.equals(currentProduct.get("period").toString(), nextGoods.get("period").toString());
        return isBaseDimensionChanged || !isPeriodMatched;
    }

    @Override
    public SubLedgerRow createNextProduct(SubLedgerRow preSumProduct, SubLedgerRow nextGoods) {
        // start from cur input, end at next input.
        String rowType = nextGoods.getString("rowtype");
        if (!("4".equals(rowType) || "5".equals(rowType))) {
            return null;
        }

        Long periodID = nextGoods.getLong("period");
        DynamicObject nextPeriod = context.getPeriodFromCache(periodID);
        // The first period of a year restarts the sums; the period number is read from the cached
        // period record.
        if (nextPeriod.getInt("periodnumber") == 1) {
            // 1月重置
            debitLocal = BigDecimal.ZERO;
            creditLocal = BigDecimal.ZERO;

            debitFor = BigDecimal.ZERO;
            creditFor = BigDecimal.ZERO;

            debitQty = BigDecimal.ZERO;
            creditQty = BigDecimal.ZERO;
        }

        SubLedgerRow newCurrent = new SubLedgerRow("5");
        getCopyFields().forEach(column -> newCurrent.setValue(rowMeta.getFieldIndex(column), nextGoods.get(column)));
        newCurrent.setValue(rowMeta.getFieldIndex("period"), periodID);
        // 结束时间不超过查询结束日期
        Date periodEndDate = nextPeriod.getDate("enddate");
        Date queryEndDate = context.getEndDate();
        newCurrent.setValue(rowMeta.getFieldIndex("bookeddate"), queryEndDate.compareTo(periodEndDate) < 0 ? queryEndDate : periodEndDate);
        newCurrent.setValue(rowMeta.getFieldIndex("desc"), ResManager.loadKDString("本年累计", "AbstractSummaryWorker_3", GLApp.instance.reportModule()));
        // The new row starts from the carried totals, and consumeGoods then adds the period total,
        // giving the cumulative figure.
        newCurrent.setValue(debitLocalIndex, debitLocal);
        newCurrent.setValue(creditLocalIndex, creditLocal);

        if (debitForIndex != -1 && creditForIndex != -1) {
            newCurrent.setValue(debitForIndex, debitFor);
            newCurrent.setValue(creditForIndex, creditFor);
        }

        if (isShowQtySum) {
            newCurrent.setValue(debitQtyIndex, debitQty);
            newCurrent.setValue(creditQtyIndex, creditQty);
        }

        newCurrent.setValue(rowMeta.getFieldIndex("dc"), "1");

        return newCurrent;
    }
}
