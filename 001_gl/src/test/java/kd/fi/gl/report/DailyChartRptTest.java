/*
 * Saves one voucher with a 25 local debit, runs the daily parallel query over three days of its
 * period, then opens the daily chart form. The chart draws two bar series, debit and credit per
 * day, from what that query left. The query runs first, so the chart has results to read when it
 * opens.
 */
package kd.fi.gl.report;

import static kd.fi.gl.report.ReportData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.Chart;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.FormHost;
import kd.fi.gl.formplugin.Rows;
import kd.fi.gl.report.common.DailyRptParallelQuery;
import org.junit.jupiter.api.Test;

/** Job 30: the daily chart drill-down shows the debit and credit bars per day that the daily query left for it. */
public class DailyChartRptTest {
    @Test
    void barsOfEachDaysDebitAndCreditFromTheDailyQuery() {
        book();
        // The voucher is booked on the second of the three queried days, in period P2.
        DynamicObject v = Rows.save("gl_voucher", "billno", "D1", "org", ORG, "booktype", BOOKTYPE, "period", P2, "billstatus", "C",
                "bookeddate", date(2024, 2, 2));
        DynamicObject e = v.getDynamicObjectCollection("entries").addNew();
        e.set("account", 11L);
        e.set("currency", CNY);
        // entrydc "1" with a debit of 25 and a zero credit.
        e.set("entrydc", "1");
        e.set("debitlocal", BigDecimal.valueOf(25));
        e.set("creditlocal", BigDecimal.ZERO);
        SaveServiceHelper.save(new DynamicObject[] {v});
        FilterInfo f = new FilterInfo();
        // The filter gives org and book type as base-data refs, P2 as both start and end period,
        // base currency, level 1 accounts and a three-day date range.
        for (Object[] item : new Object[][] {{"org", ref("bos_org", ORG)}, {"booktype", ref("bd_accountbookstype", BOOKTYPE)}, {"accounttable", TABLE},
                {"periodtype", 5L}, {"startperiod", P2}, {"endperiod", P2}, {"currency", "basecurrency"}, {"accountlevel", 1},
                {"datebegin", date(2024, 2, 1)}, {"dateend", date(2024, 2, 3)}}) {
            f.addFilterItem((String) item[0], item[1]);
        }
        // Only what the query leaves behind is used here, so its result is closed at once.
        new DailyRptParallelQuery(new DailyRptQueryParam(f, "gl_rpt_daily")).query().close();
        FormHost<DailyChartRpt> h = FormHost.of(DailyChartRpt.class, "gl_rpt_dailychart").control("barchartap", new Chart());
        h.open();
        java.util.List<BarSeries> bars = ((Chart) h.view().getControl("barchartap")).getSeries();
        // Worked: days 1, 2 and 3 give debits 0, 25 and 0, and credits are 0 on every day.
        assertEquals("本日借方发生额 [0.0, 25.0, 0.0]|本日贷方发生额 [0.0, 0.0, 0.0]", bars.get(0).getName() + " " + values(bars.get(0)) + "|"
                + bars.get(1).getName() + " " + values(bars.get(1)));
    }

    /**
     * Turns a series' values into doubles, so integer and decimal values print alike.
     */
    private static String values(BarSeries s) {
        return Arrays.toString(Arrays.stream(s.getData()).mapToDouble(i -> ((Number) i.getValue()).doubleValue()).toArray());
    }

    private static java.util.Date date(int y, int m, int d) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        // clear() zeroes the time fields, so equal dates compare equal; Calendar months count from
        // zero, hence m - 1.
        c.clear();
        c.set(y, m - 1, d);
        return c.getTime();
    }
}
