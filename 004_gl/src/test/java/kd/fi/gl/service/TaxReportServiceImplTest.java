/*
 * Builds in the data store a book, an income statement layout with an income and a cost item,
 * formulas that pull account 6001 into row 1, and one balance row, then checks the amounts
 * TaxReportServiceImpl returns per report item. The second test adds a period, a balance sheet
 * layout and a formula, and asks by date instead of by period. Each test starts from the store
 * setUp resets, so records saved in one test do not reach the next.
 */
package kd.fi.gl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.DataStore;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 47: the tax-report data service reads income statement amounts by report item. */
class TaxReportServiceImplTest {

    /**
     * Period id shared by the balance row, the queries and the period record of the second test;
     * the balance row and the asked period must agree for any amount to be found.
     */
    private static final long PERIOD = 20240003L;
    private Object incomeItem;

    @BeforeEach
    void setUp() {
        DataStore.reset();
        // The book's base currency; its amtprecision of 2 matches the two decimals of every
        // expected amount.
        DynamicObject currency = Fixture.save("bd_currency", "amtprecision", 2);
        Fixture.save("gl_accountbook", "org", 1L, "bookstype", 2L, "accounttable", 3L, "periodtype", 9L,
                "basecurrency", currency.getPkValue());
        Fixture.save("bd_accountview", "id", 11L, "masterid", 11L, "number", "6001", "accounttable", 3L, "isleaf", true);
        DynamicObject income = Fixture.save("gl_manage_rptitem", "number", "I01");
        DynamicObject cost = Fixture.save("gl_manage_rptitem", "number", "I02");
        incomeItem = income.getPkValue();
        DynamicObject edit = Fixture.save("gl_incomeedit", "org", 1L, "accounttable", 3L, "booktype", 2L, "type", "income");
        DynamicObjectCollection rows = edit.getDynamicObjectCollection("entryentity");
        // Row index 1 holds the income item and index 2 the cost item, so formulas on row "1" land
        // on the income item.
        for (Object[] r : new Object[][] {{1, income.getPkValue()}, {2, cost.getPkValue()}}) {
            DynamicObject row = rows.addNew();
            row.set("index", r[0]);
            row.set("project", r[1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {edit});
        // Both formulas read account 11 into row 1: column 1 is expected to give the period debit
        // of 100 and column 2 the year debit of 250.
        expression("1", "1", "3");
        expression("1", "2", "5");
        // endperiod lies beyond any period id of this form, so the row counts for PERIOD.
        Fixture.save("gl_balance", "org", 1L, "booktype", 2L, "account", 11L, "period", PERIOD, "endperiod", 99999999L,
                "debitlocal", new BigDecimal("100"), "yeardebitlocal", new BigDecimal("250"));
    }

    private static void expression(String row, String column, String rule) {
        DynamicObject exp = Fixture.save("gl_incomeexpression", "org", 1L, "accounttable", 3L, "booktype", 2L, "type", "income",
                "balrowid", row, "columnkey", column, "istotalrow", false);
        DynamicObject line = exp.getDynamicObjectCollection("entryentity").addNew();
        line.set("fetchrule", rule);
        line.set("sign", "+");
        line.set("project", 11L);
        SaveServiceHelper.save(new DynamicObject[] {exp});
    }

    @Test
    void incomeItemsGetTheirPeriodAndYearAmounts() {
        Map<Long, List<BigDecimal>> amounts = new TaxReportServiceImpl().getTaxReportAmount(1L, 10L, 2L, 3L, PERIOD, null, "gl_income");
        // Both layout items come back, the cost item too, although no formula feeds it.
        assertEquals(2, amounts.size());
        assertEquals(Arrays.asList(new BigDecimal("100.00"), new BigDecimal("250.00")), amounts.get(incomeItem));
    }

    @Test
    void balanceSheetItemsAskedForByDateComeBackWithTheirBalances() throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        // The period spans March 2024, so the date asked for below, 2024-03-15, resolves to
        // PERIOD.
        Fixture.save("bd_period", "id", PERIOD, "periodtype", 9L, "begindate", f.parse("2024-03-01"), "enddate", f.parse("2024-03-31"));
        DynamicObject cash = Fixture.save("gl_manage_rptitem", "number", "A01");
        DynamicObject equity = Fixture.save("gl_manage_rptitem", "number", "E01");
        DynamicObject sheet = Fixture.save("gl_balancesheetedit", "org", 1L, "accounttable", 3L, "booktype", 2L);
        sheet.getDynamicObjectCollection("assetentryentity").addNew().set("asset", cash.getPkValue());
        sheet.getDynamicObjectCollection("equityentryentity").addNew().set("equity", equity.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {sheet});
        DynamicObject exp = Fixture.save("gl_balancesheetexpression", "org", 1L, "accounttable", 3L, "booktype", 2L,
                "balrowid", "1", "columnkey", "2", "istotalrow", false);
        DynamicObject line = exp.getDynamicObjectCollection("entryentity").addNew();
        line.set("fetchrule", "2");
        line.set("sign", "+");
        line.set("project", 11L);
        SaveServiceHelper.save(new DynamicObject[] {exp});
        // Changes the balance row from setUp in place, giving it the end balance that column 2
        // reads.
        DataStore.all("gl_balance").get(0).set("endlocal", new BigDecimal("300"));
        Map<String, Object> bean = new HashMap<>();
        bean.put("org", 1L);
        bean.put("orgView", 10L);
        bean.put("bookType", 2L);
        bean.put("periodDate", "2024-03-15");
        // Only the cash item is asked for, so the equity item is left out of the answer.
        bean.put("taxProjects", Collections.singletonMap(cash.getPkValue(), "cash"));
        List<Map<String, Object>> result = new TaxReportServiceImpl().getTaxReportAmountByRule(
                Arrays.asList(bean, Collections.singletonMap("org", 1L)), "gl_balancesheet");
        assertEquals(1, result.size());
        assertEquals(PERIOD, result.get(0).get("period"));
        Map<?, ?> amounts = (Map<?, ?>) result.get(0).get("projectAmount");
        // Cash gets 0.00 for column 1, which no formula fills, and 300.00 from the end balance.
        assertEquals(Collections.singletonMap(cash.getPkValue(), Arrays.asList(new BigDecimal("0.00"), new BigDecimal("300.00"))), amounts);
    }
}
