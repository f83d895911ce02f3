/*
 * Builds opening rows from balance-log rows instead of balance rows and sends them to
 * collectBeginData. Each log row's debit and credit are signed by its operation: positive for
 * "submit" or "enable", negative otherwise. A row from before the start period adds debit minus
 * credit to the opening balance. If that row also starts in the same year block as the start
 * period, its signed debit and credit become the year-to-date amounts.
 */
package kd.fi.gl.report.subledger;

import java.math.BigDecimal;

import kd.bos.algo.Row;
import kd.fi.gl.report.common.ICollector;
import kd.fi.gl.report.common.IReportQuery;
import kd.fi.gl.report.common.RptUtil;
import kd.fi.gl.util.GLUtil;

public class SubLedgerBalLogFunction extends SubLedgerBalFunction {
    protected SubLedgerBalLogSelector selector;
    private int fieldCount;
    private long startPeriod;

    /**
     * Sets this class's own selector, field count and start period along with the inherited
     * opIndex; the account roll-up here goes through the selector's report query.
     */
    public SubLedgerBalLogFunction(SubLedgerBalLogSelector selector) {
        this.selector = selector;
        IReportQuery reportQuery = selector.getReportQuery();
        this.opIndex = (SubLedgerOutPutIndex) reportQuery.getOutPutIndex();
        this.fieldCount = reportQuery.getRowMeta().getFieldCount();
        this.startPeriod = reportQuery.getQueryParam().getStartPeriod();
    }

    @Override
    public void output(Row row, ICollector collector) {
        Object[] result = getData(row);
        SubLedgerCollector bal = (SubLedgerCollector) collector;
        bal.collectBeginData(result);
    }

    @Override
    protected Object[] getData(Row row) {
        SubLedgerBalLogSelector balSelector = selector;
        Object[] result = new Object[fieldCount];

        //组织id
        Long orgID = row.getLong(balSelector.getOrgIndex());
        result[opIndex.getOrgIndex()] = orgID;

        //辅助资料id
        for (int i = 0; i < balSelector.qpRpt.getCommonAssists().size(); i++) {
            result[opIndex.getComAssistIndex(i)] = row.get(balSelector.getComAssistIndex(i));
        }

        //科目id
        result[opIndex.getAccountIndex()] = selector.getReportQuery().getAcctMidOnLevel(orgID, row.getLong
                (balSelector.getAccountIndex()));

        //币种id
        if (opIndex.getCurrencyIndex() != -1) {
            result[opIndex.getCurrencyIndex()] = row.get(balSelector.getCurrencyIndex());
        }

        //计量单位id
        if (opIndex.getMeasureunitIndex() != -1) {
            result[opIndex.getMeasureunitIndex()] = row.get(balSelector.getMeasureunitIndex());
        }

        int[] opDebitIndexes = opIndex.getDebitIndexes();
        int[] opCreditIndexes = opIndex.getCreditIndexes();
        int[] opEndIndexes = opIndex.getEndIndexesArr();


        int[] debitIndexes = balSelector.getDebitIndexes();
        int[] creditIndexes = balSelector.getCreditIndexes();

        long ipStartPeriod = row.getLong(balSelector.getStartPeriodIndex());
        long yearFlag = (startPeriod / GLUtil.YEAR_PERIOD_L) * GLUtil.YEAR_PERIOD_L;

        // Every log row must carry an operation, since equals is called on it directly.
        String operation = row.getString(balSelector.getOperationIndex());

        BigDecimal flag = operation.equals("submit") || operation.equals("enable")
                ? new BigDecimal(1) : new BigDecimal(-1);

        // 提交 / 启用 正值, 其余操作负值
        for (int i = 0; i < opDebitIndexes.length; i ++) {
            // With operation "submit", a debit of 100 stays 100; with any other operation it
            // becomes -100.
            BigDecimal debitVal = flag.multiply(row.getBigDecimal(debitIndexes[i]));
            BigDecimal creditVal = flag.multiply(row.getBigDecimal(creditIndexes[i]));

            // Rows at or after the start period add nothing, so their amount slots stay null;
            // earlier rows store debit minus credit as the opening amount.
            if (ipStartPeriod < startPeriod) {
                result[opEndIndexes[i]] = RptUtil.subtract(debitVal, creditVal);
                // Only rows inside the start period's year block fill the year debit and credit
                // slots.
                if (ipStartPeriod > yearFlag) {
                    result[opDebitIndexes[i]] = debitVal;
                    result[opCreditIndexes[i]] = creditVal;
                }
            }
        }

        //行序号
        result[opIndex.getRowTypeIndex()] = "1";
        // Same opening-row markers as the parent: row index "1", period 0 and an empty book-date
        // string.
        result[opIndex.getRowIndex()] = "1";
        result[opIndex.getPeriodIndex()] = 0L;
        result[opIndex.getBookDateStrIndex()] = "";
        return result;
    }
}
