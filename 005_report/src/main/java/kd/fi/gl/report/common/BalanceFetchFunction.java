/*
 * Turns one input balance row into an output row of summable debit and credit columns for the
 * daily report. The constructor resolves each column position once, from the output row meta in
 * the collector parameter and from the input row meta, and fetch reuses those positions for every
 * row. Fetch copies the group-by columns and looks up the account by the first column. It then
 * picks an opening or closing balance, splits it by the account's debit/credit direction, and
 * repeats this for foreign currency, quantity and report currency when those options are on. The
 * report-currency step converts the local values already written, so it must stay after the local
 * step.
 */
package kd.fi.gl.report.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.report.DailyRptQueryParam;
import kd.fi.gl.vo.RateBean;

/**
 * 余额可汇总数据提取规则
 */
public class BalanceFetchFunction implements DataFetchFunction {

    /**
     * Length of every array fetch returns, equal to the output row meta's field count.
     */
    private final int resultSize;

    /**
     * Number of leading columns copied unchanged from input to output, taken from the
     * groupByFields custom parameter. Input and output must both begin with the group fields in
     * the same order.
     */
    private final int grpSize;

    // 账期
    private final long periodId;

    // 组织
    private final int inputOrgIndex;

    // 科目表
    private final Map<Object, TreeNode> accMasterIdMap;

    // 报表组织与币别的汇率关系
    private Map<Long, RateBean> orgRateMap;

    // 查询参数
    private final DailyRptQueryParam qpRpt;

    /* 字段索引,防止重复取索引号 */
    private final int preDebitLocalIndex;
    private final int preDebitForIndex;
    private final int preDebitQtyIndex;
    private final int preDebitRptIndex;

    private final int preCreditLocalIndex;
    private final int preCreditForIndex;
    private final int preCreditQtyIndex;
    private final int preCreditRptIndex;

    private final int toDebitLocalIndex;
    private final int toDebitForIndex;
    private final int toDebitQtyIndex;
    private final int toDebitRptIndex;

    private final int toCreditLocalIndex;
    private final int toCreditForIndex;
    private final int toCreditQtyIndex;
    private final int toCreditRptIndex;

    private final int periodIndex;
    private final int beginLocalIndex;
    private final int beginForIndex;
    private final int beginQtyIndex;

    private final int endLocalIndex;
    private final int endForIndex;
    private final int endQtyIndex;

    /*中间对象*/
    private RateBean rate;
    private long rowPeriod;
    private Object[] result;
    private TreeNode node;
    private String accDc;
    private BigDecimal temp;

    public BalanceFetchFunction(CollectorParam param, Map<Object, TreeNode> accMasterIdMap, RowMeta inputRowMeta) {
        this.resultSize = param.getRowMeta().getFieldCount();
        this.accMasterIdMap = accMasterIdMap;
        this.qpRpt = (DailyRptQueryParam) param.getParam();
        String[] grpFields = (String[]) qpRpt.getCustomParam("groupByFields");
        this.periodId = qpRpt.getPeriodId();
        this.grpSize = grpFields.length;

        // The rate map is loaded only when report currency is shown, and fetch reads it only under
        // the same condition.
        if (qpRpt.isShowRpt()) {
            orgRateMap = qpRpt.getOrgRateMap();
        }
        /* 初始化字段索引 */
        RowMeta outPutRowMeta = param.getRowMeta();
        this.preDebitLocalIndex = outPutRowMeta.getFieldIndex("predebitlocal", false);
        this.preDebitForIndex = outPutRowMeta.getFieldIndex("predebitfor", false);
        this.preDebitQtyIndex = outPutRowMeta.getFieldIndex("predebitqty", false);
        this.preDebitRptIndex = outPutRowMeta.getFieldIndex("predebitrpt", false);
        this.preCreditLocalIndex = outPutRowMeta.getFieldIndex("precreditlocal", false);
        this.preCreditForIndex = outPutRowMeta.getFieldIndex("precreditfor", false);
        this.preCreditQtyIndex = outPutRowMeta.getFieldIndex("precreditqty", false);
        this.preCreditRptIndex = outPutRowMeta.getFieldIndex("precreditrpt", false);
        this.toDebitLocalIndex = outPutRowMeta.getFieldIndex("todebitlocal", false);
        this.toDebitForIndex = outPutRowMeta.getFieldIndex("todebitfor", false);
        this.toDebitQtyIndex = outPutRowMeta.getFieldIndex("todebitqty", false);
        this.toDebitRptIndex = outPutRowMeta.getFieldIndex("todebitrpt", false);
        this.toCreditLocalIndex = outPutRowMeta.getFieldIndex("tocreditlocal", false);
        this.toCreditForIndex = outPutRowMeta.getFieldIndex("tocreditfor", false);
        this.toCreditQtyIndex = outPutRowMeta.getFieldIndex("tocreditqty", false);
        this.toCreditRptIndex = outPutRowMeta.getFieldIndex("tocreditrpt", false);

        // These positions index the input row, while the ones above index the output array.
        this.periodIndex = inputRowMeta.getFieldIndex("period", false);
        this.beginLocalIndex = inputRowMeta.getFieldIndex("beginlocal", false);
        this.beginForIndex = inputRowMeta.getFieldIndex("beginfor", false);
        this.beginQtyIndex = inputRowMeta.getFieldIndex("beginqty", false);
        this.endLocalIndex = inputRowMeta.getFieldIndex("endlocal", false);
        this.endForIndex = inputRowMeta.getFieldIndex("endfor", false);
        this.endQtyIndex = inputRowMeta.getFieldIndex("endqty", false);

        this.inputOrgIndex = inputRowMeta.getFieldIndex("orgid", false);
    }

    @Override
    public Object[] fetch(Row row) {
        // A new array is made on each call, so arrays already returned are not overwritten even
        // though the other working fields are reused. Slots for options that are off stay null.
        result = new Object[resultSize];
        rowPeriod = row.getLong(periodIndex);

        // Copies group values by position, which relies on the group fields being the first
        // grpSize columns of both rows.
        for (int i = 0; i < grpSize; i++) {
            result[i] = row.get(i);
        }

        // The first input column is the account key. A row whose account is not in the map yields
        // null instead of an array.
        node = accMasterIdMap.get(row.get(0));
        if (node == null) {
            return null;
        }
        // A dc value of "1" sends the balance to the debit columns. Any other value sends its
        // negation to the credit columns.
        accDc = (String) node.getPropValue("dc");

        // 本位币数值
        temp = (periodId == rowPeriod) ? row.getBigDecimal(beginLocalIndex) : row.getBigDecimal(endLocalIndex);
        // A row of the query period supplies its begin balance, and any other period supplies its
        // end balance. Example: dc "1" with balance 100 gives debit 100 and credit 0, while
        // another dc with balance -100 gives debit 0 and credit 100.
        result[preDebitLocalIndex] = "1".equals(accDc) ? temp : BigDecimal.ZERO;
        result[preCreditLocalIndex] = "1".equals(accDc) ? BigDecimal.ZERO : temp.negate();
        // The to-columns receive the same objects as the pre-columns, so both pairs carry the
        // identical balance.
        result[toDebitLocalIndex] = result[preDebitLocalIndex];
        result[toCreditLocalIndex] = result[preCreditLocalIndex];

        // 原币
        if (qpRpt.isQueryCurrency()) {
            // Applies the same period choice and direction split as the local step, this time to
            // the foreign-currency columns.
            temp = (periodId == rowPeriod) ? row.getBigDecimal(beginForIndex) : row.getBigDecimal(endForIndex);
            result[preDebitForIndex] = "1".equals(accDc) ? temp : BigDecimal.ZERO;
            result[preCreditForIndex] = "1".equals(accDc) ? BigDecimal.ZERO : temp.negate();
            result[toDebitForIndex] = result[preDebitForIndex];
            result[toCreditForIndex] = result[preCreditForIndex];
        }

        // 数量
        if (qpRpt.isShowQty()) {
            temp = (periodId == rowPeriod) ? row.getBigDecimal(beginQtyIndex) : row.getBigDecimal(endQtyIndex);
            result[preDebitQtyIndex] = "1".equals(accDc) ? temp : BigDecimal.ZERO;
            result[preCreditQtyIndex] = "1".equals(accDc) ? BigDecimal.ZERO : temp.negate();
            result[toDebitQtyIndex] = result[preDebitQtyIndex];
            result[toCreditQtyIndex] = result[preCreditQtyIndex];
        }

        // 报表本位币
        if (qpRpt.isShowRpt()) {
            // The rate is looked up by the row's orgid, and the conversion starts from the local
            // debit and credit just written.
            rate = orgRateMap.get(row.getLong(inputOrgIndex));
            // A direct rate multiplies; otherwise the local value is divided and rounded half-up
            // to the rate's precision. Example: local 100 with direct rate 7 gives 700, and with
            // indirect rate 8 and precision 2 gives 12.50.
            result[preDebitRptIndex] = rate.isDirect() ? ((BigDecimal) result[preDebitLocalIndex]).multiply(rate.getRateVal())
                    : ((BigDecimal) result[preDebitLocalIndex]).divide(rate.getRateVal(), rate.getPrecision(), RoundingMode.HALF_UP);
            result[preCreditRptIndex] = rate.isDirect() ? ((BigDecimal) result[preCreditLocalIndex]).multiply(rate.getRateVal())
                    : ((BigDecimal) result[preCreditLocalIndex]).divide(rate.getRateVal(), rate.getPrecision(), RoundingMode.HALF_UP);
            result[toDebitRptIndex] = result[preDebitRptIndex];
            result[toCreditRptIndex] = result[preCreditRptIndex];
        }
        return result;
    }

}
