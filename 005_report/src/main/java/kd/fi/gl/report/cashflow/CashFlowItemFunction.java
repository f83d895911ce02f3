/*
 * Maps cash-flow item rows into output arrays holding amount, year amount, item, org, assgrp and
 * common assistant columns, and passes each to collector.collect. In init mode only the year
 * amount is taken, and the item id is replaced by its master id from cfItemIdMap. Otherwise the
 * amount depends on the begin period, and the year amount uses the same period-span test as the
 * balance function. Column indexes are resolved once in the constructor, and the -1 checks treat
 * -1 as a column absent from the input.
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
import kd.fi.gl.util.GLUtil;

public class CashFlowItemFunction implements OutPutFunction {
    private int fieldCount;
    //输入索引
    private int amountIndex;
    private int yearAmountIndex;
    private int cfitemIndex;
    private int orgIndex;
    private int assgrpIndex;
    private int periodIndex;

    private int endPeriodIndex;
    //输出
    private int opAmountIndex;

    private int opYearAmountIndex;
    private int opCfitemIndex;

    private int opOrgIndex;
    private int opAssgrpIndex;

    //现金流量项目数据
    private Map<Object, TreeNode> cfItemIdMap;

    private boolean queryFromInit;

    private long queryBeginPeriod;
    private long queryEndPeriod;

    /**
     * Input index to output index per common assistant key; entries with input -1 are skipped.
     */
    private Map<Integer, Integer> comassistIndex = new HashMap<>(8);

    public CashFlowItemFunction(RowMeta inputRowMeta, CollectorParam param, Map<Object, TreeNode> cfItemIdMap) {
        this.cfItemIdMap = cfItemIdMap;
        CashFlowQueryParam qpRpt = (CashFlowQueryParam) param.getParam();
        queryBeginPeriod = qpRpt.getPeriodIdByQueryType();
        queryEndPeriod = qpRpt.getPeriodEndIdByQueryType();
        queryFromInit = qpRpt.isQueryFromInit();
        RowMeta outputRowMeta = param.getRowMeta();
        this.fieldCount = outputRowMeta.getFieldCount();
        this.amountIndex = inputRowMeta.getFieldIndex("amount", false);
        this.yearAmountIndex = inputRowMeta.getFieldIndex("yearamount", false);
        this.cfitemIndex = inputRowMeta.getFieldIndex("cfitem", false);
        this.orgIndex = inputRowMeta.getFieldIndex("orgid", false);
        this.assgrpIndex = inputRowMeta.getFieldIndex("assgrp", false);
        this.periodIndex = inputRowMeta.getFieldIndex("period", false);
        this.endPeriodIndex = inputRowMeta.getFieldIndex("endperiod", false);
        this.opAmountIndex = outputRowMeta.getFieldIndex("amount", false);
        this.opYearAmountIndex = outputRowMeta.getFieldIndex("yearamount", false);
        this.opCfitemIndex = outputRowMeta.getFieldIndex("cfitem", false);
        this.opOrgIndex = outputRowMeta.getFieldIndex("orgid", false);
        this.opAssgrpIndex = outputRowMeta.getFieldIndex("assgrp", false);

        List<String> commonAssists = ((CashFlowQueryParam) param.getParam()).getCommonAssistKeys();
        for (String comassist : commonAssists) {
            comassistIndex.put(inputRowMeta.getFieldIndex(comassist, false), outputRowMeta.getFieldIndex(comassist, false));
        }
    }

    @Override
    public void output(Row row, ICollector collector) {
        // A row with item id 0 has no cash-flow item and produces no output.
        if (row.getLong(cfitemIndex) == 0L) {
            return;
        }
        // Amount slots start at zero; unset columns stay null.
        Object[] result = new Object[fieldCount];

        result[opAmountIndex] = BigDecimal.ZERO;
        result[opYearAmountIndex] = BigDecimal.ZERO;

        // In init mode the amount stays zero and only the year amount is carried.
        if (queryFromInit) {
            result[opYearAmountIndex] = row.get(yearAmountIndex);
            // Every item id in init rows must be a key of cfItemIdMap, or get returns null and
            // getMasterId throws.
            result[opCfitemIndex] = cfItemIdMap.get(row.get(cfitemIndex)).getMasterId();
        } else {
            Long period = row.getLong(periodIndex);
            Long endPeriod = row.getLong(endPeriodIndex);
            // Rows before the begin period give zero amount but may still supply the year amount,
            // e.g. begin 202403 with period 202402.
            if (period >= queryBeginPeriod) {
                result[opAmountIndex] = row.get(amountIndex);
            }
            //本年累计：取覆盖查询结束期间且在该期间所属年度内的行
            if (endPeriod > queryEndPeriod && period <= queryEndPeriod
                    && period > queryEndPeriod / GLUtil.YEAR_PERIOD_L * GLUtil.YEAR_PERIOD_L) {
                result[opYearAmountIndex] = row.get(yearAmountIndex);
            }
            // Here the raw item id is kept, unlike the master id used in init mode.
            result[opCfitemIndex] = row.get(cfitemIndex);
        }

        // Org and assgrp are copied only when the input has those columns; otherwise they stay
        // null.
        if (orgIndex != -1) {
            result[opOrgIndex] = row.get(orgIndex);
        }
        if (assgrpIndex != -1) {
            result[opAssgrpIndex] = row.get(assgrpIndex);
        }
        for (Map.Entry<Integer, Integer> entry : comassistIndex.entrySet()) {
            int inIndex = entry.getKey();
            if (inIndex != -1) {
                result[entry.getValue()] = row.get(inIndex);
            }
        }
        // Every row with a non-zero item id reaches the collector, even when both amounts are
        // zero.
        collector.collect(result);
    }


}
