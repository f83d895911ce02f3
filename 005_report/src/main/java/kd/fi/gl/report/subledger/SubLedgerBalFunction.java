/*
 * Turns one balance row into an opening row for the subledger report and passes it to the
 * collector's collectBeginData. The selector gives input column positions and opIndex gives output
 * positions. The account is rolled up through the report query's AccountLevelTransfer. The opening
 * balance and the year-to-date debit and credit depend on where the row's period span falls
 * relative to the report's start period.
 */
package kd.fi.gl.report.subledger;

import java.math.BigDecimal;

import kd.bos.algo.Row;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.common.ICollector;
import kd.fi.gl.report.common.ISelector;
import kd.fi.gl.report.common.OutPutFunction;
import kd.fi.gl.report.common.RptUtil;
import kd.fi.gl.util.GLUtil;

public class SubLedgerBalFunction implements OutPutFunction {
    protected ISelector selector;
    protected SubLedgerOutPutIndex opIndex;
    private SubLedgerReportQuery reportQuery;
    private int fieldCount;
    private long startPeriod;

    /**
     * Leaves every field unset; a subclass must assign what its own getData reads.
     */
    SubLedgerBalFunction() {
    }

    /**
     * The selector's report query must be a SubLedgerReportQuery, or the cast fails; output
     * positions, field count and start period are cached here for each row.
     */
    public SubLedgerBalFunction(ISelector selector) {
        this.selector = selector;
        this.reportQuery = (SubLedgerReportQuery) selector.getReportQuery();
        this.opIndex = reportQuery.getOutPutIndex();
        this.fieldCount = reportQuery.getRowMeta().getFieldCount();
        QueryParamRpt qpRpt = reportQuery.getQueryParam();
        this.startPeriod = qpRpt.getStartPeriod();
    }

    @Override
    public void output(Row row, ICollector collector) {
        Object[] result = getData(row);
        SubLedgerCollector bal = (SubLedgerCollector) collector;
        bal.collectBeginData(result);
    }

    protected Object[] getData(Row row) {
        SubLedgerBalSelector balSelector = (SubLedgerBalSelector) selector;
        Object[] result = new Object[fieldCount];

        //组织id
        Long orgID = row.getLong(balSelector.getOrgIndex());
        result[opIndex.getOrgIndex()] = orgID;

        //辅助资料id
        for (int i = 0; i < balSelector.qpRpt.getCommonAssists().size(); i++) {
            result[opIndex.getComAssistIndex(i)] = row.get(balSelector.getComAssistIndex(i));
        }

        //科目id
        Long acctMid = row.getLong(balSelector.getAccountIndex());
        // Stores the account rolled up to the report level, or the raw master ID when it has no
        // mapping.
        result[opIndex.getAccountIndex()] = reportQuery.getAccountLevelTransfer().transfer(orgID, acctMid);

        //币种id
        if (opIndex.getCurrencyIndex() != -1) {
            result[opIndex.getCurrencyIndex()] = row.get(balSelector.getCurrencyIndex());
        }

        //计量单位id
        if (opIndex.getMeasureunitIndex() != -1) {
            result[opIndex.getMeasureunitIndex()] = row.get(balSelector.getMeasureunitIndex());
        }

        long ipStartPeriod = row.getLong(balSelector.getStartPeriodIndex());// 核算期间
        long ipEndPeriod = row.getLong(balSelector.getEndPeriodIndex());// 核算期间

        int[] opEndIndexes = opIndex.getEndIndexesArr();
        int length = opEndIndexes.length;
        int[] beginIndexes = balSelector.getBeginIndexes();
        int[] endIndexes = balSelector.getEndIndexes();

        // A row starting at the start period gives its begin amounts; a row that spans it gives
        // its end amounts; any other row leaves the opening slots null.
        if (ipStartPeriod == startPeriod) {
            for (int i = 0; i < opEndIndexes.length; i++) {
                result[opEndIndexes[i]] = row.get(beginIndexes[i]);
            }
        } else if (ipStartPeriod < startPeriod && ipEndPeriod > startPeriod) {
            for (int i = 0; i < opEndIndexes.length; i++) {
                result[opEndIndexes[i]] = row.get(endIndexes[i]);
            }
        }

        Object[] tempDebitValues = createArray(length);
        Object[] tempCreditValues = createArray(length);

        int[] debitIndexes = balSelector.getDebitIndexes();
        int[] creditIndexes = balSelector.getCreditIndexes();

        // The start period's own debit and credit are read only from a row that starts at that
        // period; otherwise they stay zero.
        if (ipStartPeriod == startPeriod) {
            for (int i = 0; i < length; i ++) {
                tempDebitValues[i] = row.get(debitIndexes[i]);
                tempCreditValues[i] = row.get(creditIndexes[i]);
            }
        }

        Object[] tempYearDebitValues = createArray(length);
        Object[] tempYearCreditValues = createArray(length);

        int[] yearDebitIndexes = balSelector.getYearDebitIndexes();
        int[] yearCreditIndexes = balSelector.getYearCreditIndexes();
        // Integer division clears the part of startPeriod below GLUtil.YEAR_PERIOD_L, so rows
        // whose start period is above yearFlag fall in the same year block as startPeriod.
        long yearFlag = (startPeriod / GLUtil.YEAR_PERIOD_L) * GLUtil.YEAR_PERIOD_L;
        // Year-to-date amounts count only for a row that covers the start period, ends after it
        // and starts inside the same year block.
        if (ipEndPeriod > startPeriod && ipStartPeriod <= startPeriod &&  ipStartPeriod > yearFlag) {
            for (int i = 0; i < length; i ++) {
                tempYearDebitValues[i] = row.get(yearDebitIndexes[i]);
                tempYearCreditValues[i] = row.get(yearCreditIndexes[i]);
            }
        }

        int[] opDebitIndexes = opIndex.getDebitIndexes();
        int[] opCreditIndexes = opIndex.getCreditIndexes();
        // Output debit is year-to-date minus the start period's movement; for example, a year
        // debit of 500 and a period debit of 120 give 380.
        for (int i = 0; i < length; i ++) {
            result[opDebitIndexes[i]] = RptUtil.subtract(tempYearDebitValues[i], tempDebitValues[i]);
            result[opCreditIndexes[i]] = RptUtil.subtract(tempYearCreditValues[i], tempCreditValues[i]);
        }

        //行序号
        result[opIndex.getRowTypeIndex()] = "1";
        // Fixed markers for an opening row: row type and row index "1", period 0 and an empty
        // book-date string.
        result[opIndex.getRowIndex()] = "1";
        result[opIndex.getPeriodIndex()] = 0L;
        result[opIndex.getBookDateStrIndex()] = "";
        return result;
    }

    /**
     * Filled with zeros so the subtraction always has a value when no row amounts are copied.
     */
    protected BigDecimal[] createArray(int length) {
        BigDecimal[] result = new BigDecimal[length];
        for (int i = 0; i < length; i ++)
            result[i] = BigDecimal.ZERO;
        return result;
    }
}
