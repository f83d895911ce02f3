/*
 * Base class for workers that fold ledger rows into summary rows. consumeGoods adds the local,
 * foreign and quantity debit and credit amounts of each consumed row into the current product and
 * counts the row in detailcount. isBaseDimensionMatched decides whether two rows belong to the
 * same group by comparing the dimension columns that the column managers declare. getCopyFields
 * lists the columns a new summary row takes from its template. Column indexes and display flags
 * are read once from the query context that is current at construction.
 */
package kd.fi.gl.report.subledger.export.worker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.RowMeta;
import kd.fi.gl.report.subledger.export.SubLedgerQueryContext;
import kd.fi.gl.report.subledger.export.SubLedgerRow;
import kd.fi.gl.report.subledger.export.cms.SubLedgerColumnManager;

public abstract class SubLedgerSummaryWorker extends AbstractSummaryWorker<SubLedgerRow, SubLedgerRow> {
    private List<String> baseDimensionColumns;
    private List<String> copyFields;

    @Override
    public void consumeGoods(SubLedgerRow current, SubLedgerRow nextDetailRow) {
        current.setValue(debitLocalIndex, current.getBigDecimal(debitLocalIndex).add(nextDetailRow.getBigDecimal(debitLocalIndex)));
        current.setValue(creditLocalIndex, current.getBigDecimal(creditLocalIndex).add(nextDetailRow.getBigDecimal(creditLocalIndex)));
        // Foreign amounts are summed only when both columns exist in the row meta; an absent
        // column gives -1.
        if (debitForIndex != -1 && creditForIndex != -1) {
            current.setValue(debitForIndex, current.getBigDecimal(debitForIndex).add(nextDetailRow.getBigDecimal(debitForIndex)));
            current.setValue(creditForIndex, current.getBigDecimal(creditForIndex).add(nextDetailRow.getBigDecimal(creditForIndex)));
        }

        // Quantities are summed only when the quantity summary is shown, so the quantity indexes
        // are used only in that case.
        if (isShowQtySum) {
            current.setValue(debitQtyIndex, current.getBigDecimal(debitQtyIndex).add(nextDetailRow.getBigDecimal(debitQtyIndex)));
            current.setValue(creditQtyIndex, current.getBigDecimal(creditQtyIndex).add(nextDetailRow.getBigDecimal(creditQtyIndex)));
        }

        // Each consumed row adds one; subclasses adjust this count after calling super.
        current.setValue(detailCountIndex, current.getInteger(detailCountIndex) + 1);
    }

    protected final List<String> getDimensionColumns() {
        // The list is built once per worker from every column manager in the context and reused
        // afterwards, so later changes to the managers are not picked up.
        if (baseDimensionColumns == null) {
            baseDimensionColumns = new LinkedList<>();
            for (SubLedgerColumnManager cm : SubLedgerQueryContext.getCurrent().getCms()) {
                cm.addDimensionFields(baseDimensionColumns);
            }
        }
        return baseDimensionColumns;
    }

    private static final List<String> baseCopyFields = Arrays.asList("orgname", "accountname", "basecurrency", "accountmasterid");

    protected final List<String> getCopyFields() {
        if (copyFields == null) {
            // Copying the fixed list keeps addAll from modifying the shared static list.
            copyFields = new ArrayList<>(baseCopyFields);
            copyFields.addAll(getDimensionColumns());
            if (context.getStateChart().showReportCurrency()) {
                copyFields.add("currencyrptid");
            }
        }

        return copyFields;
    }

    protected boolean isBaseDimensionMatched(SubLedgerRow currentProduct, SubLedgerRow nextGoods) {
        List<String> baseDims = getDimensionColumns();
        // With no dimension columns the stream is empty, so any two rows count as matched.
        return baseDims.stream().allMatch(column -> {
            Object o1 = currentProduct.get(column);
            Object o2 = nextGoods.get(column);
            // A null on either side stops the run with IllegalStateException, rather than letting
            // null match null.
            if (o1 == null || o2 == null) {
                // 基础维度为空时无法判断是否同维度
                logger.warn(String.format("%s caught empty base dimension with cur[%s] next[%s].",
                        this.getClass().getSimpleName(), currentProduct, nextGoods));
                throw new IllegalStateException("caught empty base dimension.");
            }
            return Objects.equals(o1, o2);
        });
    }

    @Override
    public boolean isEnable() {
        return true;
    }

    /**
     * These are initialised from the context that is current when the worker is constructed, so a
     * worker reads the query it was built for.
     */
    protected final SubLedgerQueryContext context = SubLedgerQueryContext.getCurrent();
    protected final SubLedgerQueryContext.QueryStateChart stateChart = context.getStateChart();
    protected final RowMeta rowMeta = context.getRowMeta();
    protected final int dcIndex = rowMeta.getFieldIndex("dc");
    /**
     * Columns looked up with false may give -1 when missing; consumeGoods checks the foreign
     * indexes, and uses the quantity indexes only when the quantity flag is set.
     */
    protected final int localRateIndex = rowMeta.getFieldIndex("localrate", false);
    protected final int rowTypeIndex = rowMeta.getFieldIndex("rowtype");
    protected final int detailCountIndex = rowMeta.getFieldIndex("detailcount");
    // 本位币
    protected final int creditLocalIndex = rowMeta.getFieldIndex("creditlocal");
    protected final int debitLocalIndex = rowMeta.getFieldIndex("debitlocal");
    protected final int endLocalIndex = rowMeta.getFieldIndex("endlocal");
    // 原币
    protected final int creditForIndex = rowMeta.getFieldIndex("creditfor", false);
    protected final int debitForIndex = rowMeta.getFieldIndex("debitfor", false);
    protected final int endForIndex = rowMeta.getFieldIndex("endfor", false);
    // 数量
    protected final boolean isShowQty = context.getStateChart().showQty();
    protected final boolean isShowQtySum = context.getStateChart().showQtySummary();
    protected final boolean isShowRpt = context.getStateChart().showReportCurrency();
    protected final int creditQtyIndex = rowMeta.getFieldIndex("creditqty", false);
    protected final int debitQtyIndex = rowMeta.getFieldIndex("debitqty", false);
    protected final int endQtyIndex = rowMeta.getFieldIndex("endqty", false);
    // 单价
    protected final int creditPriceIndex = rowMeta.getFieldIndex("creditprice", false);
    protected final int debitPriceIndex = rowMeta.getFieldIndex("debitprice", false);
    protected final int endPriceIndex = rowMeta.getFieldIndex("endprice", false);


}
