/*
 * For each voucher row, output checks whether it was booked before dateBegin and emits one
 * cash-account balance row plus up to two cash flow item rows. Account rows go straight into the
 * leaf schema of the collector's account sum schema; item rows go through collector.collect. The
 * collector must be a CashFlowCollector, whose account map and account sum schema this class
 * reads. Fields missing from a target row meta are skipped by set, so one routine fills both the
 * item and account layouts.
 */
package kd.fi.gl.report.cashflow;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.report.CashFlowQueryParam;
import kd.fi.gl.report.common.CollectorParam;
import kd.fi.gl.report.common.ICollector;
import kd.fi.gl.report.common.OutPutFunction;
import kd.fi.gl.report.common.RptUtil;

/**
 * Narrows the period data to the queried dates with the voucher entries of the start and end
 * periods booked outside them. An entry booked before the start date leaves the period amount of
 * its cash flow items and joins the opening balance of its cash account; an entry booked after the
 * end date leaves the period and year amounts and the closing balance.
 */
public class CashFlowVouFunction implements OutPutFunction {

    private final RowMeta inputRowMeta;
    private final RowMeta outputRowMeta;
    private final RowMeta accountRowMeta;
    private final Map<Object, TreeNode> cfItemIdMap;
    private final Set<Long> assgrpIds;
    private final Date dateBegin;
    private final List<String> commonAssists;

    public CashFlowVouFunction(RowMeta inputRowMeta, CollectorParam param, Map<Object, TreeNode> cfItemIdMap, Set<Long> assgrpIds, RowMeta outPutAccountRowMeta) {
        CashFlowQueryParam qpRpt = (CashFlowQueryParam) param.getParam();
        this.inputRowMeta = inputRowMeta;
        this.outputRowMeta = param.getRowMeta();
        this.accountRowMeta = outPutAccountRowMeta;
        this.cfItemIdMap = cfItemIdMap;
        // With assists hidden, assgrpIds is null and output then keeps the main item of every row,
        // whatever its assist group.
        this.assgrpIds = qpRpt.isShowAssist() ? assgrpIds : null;
        this.dateBegin = qpRpt.getDateBegin();
        this.commonAssists = qpRpt.getCommonAssistKeys();
    }

    @Override
    public void output(Row row, ICollector collector) {
        CashFlowCollector cfCollector = (CashFlowCollector) collector;
        // Strictly earlier: a row booked on dateBegin itself counts as not before.
        boolean before = row.getDate("bookeddate").before(dateBegin);
        // A null account map means no account rows are emitted at all.
        TreeNode account = cfCollector.getAccIdMap() == null ? null : cfCollector.getAccIdMap().get(row.getLong("account"));
        if (account != null && (isTrue(account, "iscash") || isTrue(account, "isbank") || isTrue(account, "iscasheq"))) {
            // Local debit minus credit. For example, debit 100 and credit 30 give 70: booked
            // before the start, it adds 70 to beginlocal; otherwise it adds -70 to endlocal and
            // yearlocal.
            BigDecimal net = (BigDecimal) RptUtil.subtract(row.getBigDecimal("debitlocal"), row.getBigDecimal("creditlocal"));
            // A null difference counts as zero.
            net = net == null ? BigDecimal.ZERO : net;
            Object[] result = new Object[accountRowMeta.getFieldCount()];
            set(result, accountRowMeta, "beginlocal", before ? net : BigDecimal.ZERO);
            set(result, accountRowMeta, "endlocal", before ? BigDecimal.ZERO : net.negate());
            set(result, accountRowMeta, "yearlocal", before ? BigDecimal.ZERO : net.negate());
            set(result, accountRowMeta, "iscash", isTrue(account, "iscash"));
            set(result, accountRowMeta, "isbank", isTrue(account, "isbank"));
            set(result, accountRowMeta, "iscasheq", isTrue(account, "iscasheq"));
            copyComAssists(row, result, accountRowMeta);
            // Bypasses collector.collect and sums into the account schema's leaf level directly.
            cfCollector.getAccountSumSchema().getLeafDataSchema().outPutData(result);
        }
        Long assgrp = row.getLong("maincfassgrp");
        if (assgrpIds == null || assgrpIds.contains(assgrp)) {
            outputItem(row, "maincfitem", "maincfamount", assgrp, before, collector);
        }
        // The supplementary item always uses assist group 0 and is not filtered by assgrpIds.
        outputItem(row, "suppcfitem", "suppcfamount", 0L, before, collector);
    }

    private void outputItem(Row row, String itemField, String amountField, Long assgrp, boolean before, ICollector collector) {
        Long itemId = row.getLong(itemField);
        // Rows with no item id, or an item missing from cfItemIdMap, output nothing for that item.
        TreeNode item = itemId == null ? null : cfItemIdMap.get(itemId);
        if (item == null) {
            return;
        }
        BigDecimal amount = row.getBigDecimal(amountField);
        // Negated so that summing takes the amount out. A stored 50 gives amount -50, and
        // yearamount -50 only when not booked before the start, else 0.
        amount = amount == null ? BigDecimal.ZERO : amount.negate();
        Object[] result = new Object[outputRowMeta.getFieldCount()];
        set(result, outputRowMeta, "amount", amount);
        set(result, outputRowMeta, "yearamount", before ? BigDecimal.ZERO : amount);
        set(result, outputRowMeta, "cfitem", item.getMasterId());
        set(result, outputRowMeta, "orgid", row.get("org"));
        set(result, outputRowMeta, "assgrp", assgrp == null ? 0L : assgrp);
        copyComAssists(row, result, outputRowMeta);
        collector.collect(result);
    }

    private void copyComAssists(Row row, Object[] result, RowMeta rowMeta) {
        for (String comassist : commonAssists) {
            // Only common assist fields present in the input row are copied; the rest stay null.
            if (inputRowMeta.getFieldIndex(comassist, false) != -1) {
                set(result, rowMeta, comassist, row.get(comassist));
            }
        }
    }

    private static boolean isTrue(TreeNode node, String prop) {
        return Boolean.TRUE.equals(node.getPropValue(prop));
    }

    private static void set(Object[] result, RowMeta rowMeta, String field, Object value) {
        int index = rowMeta.getFieldIndex(field, false);
        if (index != -1) {
            result[index] = value;
        }
    }
}
