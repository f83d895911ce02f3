/*
 * Turns balance rows of cash, bank or cash-equivalent accounts into output arrays. Each array
 * holds opening, closing and year-to-date local amounts for the query period range, plus the three
 * account flags and the common assistant fields. Each row is treated as valid from period up to
 * but not including endperiod, and that span decides which amounts it supplies. Column positions
 * are resolved once in the constructor from the input and output row metas. Results go to the leaf
 * data schema of the CashFlowCollector's account sum schema, not to collect.
 */
package kd.fi.gl.report.cashflow;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.report.CashFlowQueryParam;
import kd.fi.gl.report.common.CollectorParam;
import kd.fi.gl.report.common.ICollector;
import kd.fi.gl.report.common.OutPutFunction;
import kd.fi.gl.report.common.SumSchema;
import kd.fi.gl.util.GLUtil;

public class CashFlowBalanceFunction implements OutPutFunction {

    private int fieldCount;
    /**
     * Account tree nodes keyed by the row's account value; each node must hold non-null Boolean
     * iscash, isbank and iscasheq properties, since unboxing null throws.
     */
    private Map<Object, TreeNode> accMasterIdMap;
    private int accountIndex;
    private int beginlocalIndex;
    private int endlocalIndex;
    private int yeardebitlocalIndex;
    private int yearcreditlocalIndex;
    private int periodIndex;

    private int endPeriodIndex;
    //输出
    private int opBeginlocalIndex;
    private int opEndlocalIndex;
    private int opYearlocalIndex;
    private int opIscashIndex;
    private int opIsbankIndex;
    private int opIscasheqIndex;

    private long queryBeginPeriod;
    private long queryEndPeriod;

    /**
     * Input column index to output column index for each common assistant key; an input index of
     * -1 is skipped when rows are copied.
     */
    private Map<Integer, Integer> comassistIndex = new HashMap<>(2);


    public CashFlowBalanceFunction(RowMeta inputRowMeta, CollectorParam param, Map<Object, TreeNode> accMasterIdMap, RowMeta outPutAccountRowMeta) {
        CashFlowQueryParam qpRpt = (CashFlowQueryParam) param.getParam();
        queryBeginPeriod = qpRpt.getPeriodIdByQueryType();
        queryEndPeriod = qpRpt.getPeriodEndIdByQueryType();

        this.fieldCount = outPutAccountRowMeta.getFieldCount();
        this.accMasterIdMap = accMasterIdMap;
        this.accountIndex = inputRowMeta.getFieldIndex("account");
        this.beginlocalIndex = inputRowMeta.getFieldIndex("beginlocal");
        this.endlocalIndex = inputRowMeta.getFieldIndex("endlocal");
        this.yeardebitlocalIndex = inputRowMeta.getFieldIndex("yeardebitlocal");
        this.yearcreditlocalIndex = inputRowMeta.getFieldIndex("yearcreditlocal");
        this.periodIndex = inputRowMeta.getFieldIndex("period");
        this.endPeriodIndex = inputRowMeta.getFieldIndex("endperiod");

        this.opBeginlocalIndex = outPutAccountRowMeta.getFieldIndex("beginlocal");
        this.opEndlocalIndex = outPutAccountRowMeta.getFieldIndex("endlocal");
        this.opYearlocalIndex = outPutAccountRowMeta.getFieldIndex("yearlocal");
        this.opIscashIndex = outPutAccountRowMeta.getFieldIndex("iscash");
        this.opIsbankIndex = outPutAccountRowMeta.getFieldIndex("isbank");
        this.opIscasheqIndex = outPutAccountRowMeta.getFieldIndex("iscasheq");

        List<String> commonAssists = ((CashFlowQueryParam) param.getParam()).getCommonAssistKeys();
        for (String comassist : commonAssists) {
            comassistIndex.put(inputRowMeta.getFieldIndex(comassist, false), outPutAccountRowMeta.getFieldIndex(comassist, false));
        }
    }

    @Override
    public void output(Row row, ICollector collector) {
        Long acc = row.getLong(accountIndex);
        TreeNode node = accMasterIdMap.get(acc);
        // Rows for accounts missing from the map are dropped.
        if (node == null) {
            return;
        }

        boolean isCash = (Boolean) node.getPropValue("iscash");
        boolean isBank = (Boolean) node.getPropValue("isbank");
        boolean isCashEq = (Boolean) node.getPropValue("iscasheq");

        if (isCash || isBank || isCashEq) {

            // The cast requires the collector to be a CashFlowCollector.
            CashFlowCollector cashFlowCollector = (CashFlowCollector) collector;
            SumSchema accountSumSchema = cashFlowCollector.getAccountSumSchema();

            // Amount slots start at zero, so rows whose span misses the relevant period contribute
            // zero there.
            Object[] result = new Object[fieldCount];
            result[opBeginlocalIndex] = BigDecimal.ZERO;
            result[opEndlocalIndex] = BigDecimal.ZERO;
            result[opYearlocalIndex] = BigDecimal.ZERO;

            BigDecimal beginLocal = row.getBigDecimal(beginlocalIndex);
            BigDecimal endLocal = row.getBigDecimal(endlocalIndex);
            // Year-to-date is yeardebitlocal minus yearcreditlocal, e.g. 300 - 120 = 180.
            BigDecimal yearLocal = row.getBigDecimal(yeardebitlocalIndex).subtract(row.getBigDecimal(yearcreditlocalIndex));
            Long period = row.getLong(periodIndex);
            Long endPeriod = row.getLong(endPeriodIndex);

            // The Long is unboxed against the long field, so this compares values; a null period
            // would throw. A row starting exactly at the begin period gives its beginlocal. A row
            // that started earlier and is still valid after the begin period gives its endlocal,
            // which is the balance carried into the range, e.g. begin 202403 with a row spanning
            // 202401 to 202405.
            if (period == queryBeginPeriod) {
                result[opBeginlocalIndex] = beginLocal;
            } else if (period < queryBeginPeriod && endPeriod > queryBeginPeriod) {
                result[opBeginlocalIndex] = endLocal;
            }
            // Closing balance comes from the row whose span covers the query end period.
            if (period <= queryEndPeriod && endPeriod > queryEndPeriod) {
                result[opEndlocalIndex] = endLocal;
            }
            //本年累计：取覆盖查询结束期间且在该期间所属年度内的行
            if (endPeriod > queryEndPeriod && period <= queryEndPeriod
                    && period > queryEndPeriod / GLUtil.YEAR_PERIOD_L * GLUtil.YEAR_PERIOD_L) {
                // The integer divide-then-multiply rounds queryEndPeriod down to a multiple of
                // YEAR_PERIOD_L, and period must be above that floor.
                result[opYearlocalIndex] = yearLocal;
            }

            // The account flags are copied so the output keeps the account classification.
            result[opIscashIndex] = isCash;
            result[opIsbankIndex] = isBank;
            result[opIscasheqIndex] = isCashEq;

            for (Map.Entry<Integer, Integer> entry : comassistIndex.entrySet()) {
                int inIndex = entry.getKey();
                if (inIndex != -1) {
                    result[entry.getValue()] = row.get(inIndex);
                }
            }

            // The array is written to the leaf data schema; collector.collect is not called.
            accountSumSchema.getLeafDataSchema().outPutData(result);
        }
    }
}
