/*
 * Checks FdaKpiServiceImpl for org 1 in view 10, book type 2, account table 3, period type 9 and
 * period PERIOD. setUp builds a chain from ledger to KPI: a balance debiting leaf account 6001
 * with 100, an income expression whose line fetches that account, an income edit placing report
 * item 100101 at row index 0, and KPI K1 on report gl_showincome. getKpi evaluates K1 through that
 * chain, while getReportItemValues returns the item values themselves.
 */
package kd.fi.gl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.util.JSONUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 48: other apps read the org's financial KPIs, computed from income statement items. */
class FdaKpiServiceImplTest {

    private static final long PERIOD = 20240003L;

    @BeforeEach
    void setUp() {
        DataStore.reset();
        Fixture.save("gl_accountbook", "org", 1L, "bookstype", 2L, "accounttable", 3L, "periodtype", 9L);
        // Puts org 1 in view 10, the view id passed to both service calls.
        Fixture.save("bos_org_structure", "view", 10L, "org", 1L);
        Fixture.save("bd_accountview", "id", 11L, "masterid", 11L, "number", "6001", "accounttable", 3L, "isleaf", true);
        DynamicObject income = Fixture.save("gl_manage_rptitem", "number", "100101", "rptunit", "gl_showincome");
        // Item 100101 sits at row index 0 of this income edit, and the expression below uses
        // balrowid "0".
        DynamicObject edit = Fixture.save("gl_incomeedit", "org", 1L, "accounttable", 3L, "booktype", 2L, "type", "income");
        // The entry row is added after the first save, so the edit is saved again to store it.
        DynamicObject row = edit.getDynamicObjectCollection("entryentity").addNew();
        row.set("index", 0);
        row.set("project", income.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {edit});
        DynamicObject exp = Fixture.save("gl_incomeexpression", "org", 1L, "accounttable", 3L, "booktype", 2L, "type", "income",
                "balrowid", "0", "columnkey", "1", "istotalrow", false);
        DynamicObjectCollection lines = exp.getDynamicObjectCollection("entryentity");
        DynamicObject line = lines.addNew();
        line.set("fetchrule", "3");
        line.set("sign", "+");
        // The line adds account 11, the 6001 account, with a plus sign.
        line.set("project", 11L);
        SaveServiceHelper.save(new DynamicObject[] {exp});
        // Only a debit of 100 is saved, in PERIOD.
        Fixture.save("gl_balance", "org", 1L, "booktype", 2L, "account", 11L, "period", PERIOD, "endperiod", 99999999L,
                "debitlocal", new BigDecimal("100"));
        // K1 is enabled and reads report gl_showincome, the report the item belongs to.
        Fixture.save("gl_business_analskpi", "number", "K1", "name", "Half income", "desp", "1001011/2", "reporttype", "gl_showincome",
                "enable", "1", "status", "C", "kpitype", "1");
    }

    @Test
    void aKpiFormulaIsComputedFromItsReportItems() throws Exception {
        String json = new FdaKpiServiceImpl().getKpi(Collections.singleton(1L), 10L, 2L, 3L, 9L, PERIOD, 2);
        Map<String, Map<String, Object>> kpis = JSONUtils.cast(json, Map.class);
        // Worked: the item's 100 gives K1 the value 50, half of it; compareTo ignores scale.
        assertEquals(0, new BigDecimal("50").compareTo(new BigDecimal(kpis.get("K1").get("value").toString())), json);
        // With a null view id the service returns null instead of a JSON map.
        assertNull(new FdaKpiServiceImpl().getKpi(Collections.singleton(1L), null, 2L, 3L, 9L, PERIOD, 2));
    }

    @Test
    void reportItemValuesComePerPeriodByItemNumber() {
        Map<Long, Map<String, BigDecimal[]>> values = new FdaKpiServiceImpl().getReportItemValues("gl_showincome",
                Collections.singleton(1L), 10L, 2L, 3L, 9L, Collections.singleton(PERIOD), 2);
        // The outer map is keyed by period id, here only the PERIOD that was asked for.
        assertEquals(Collections.singleton(PERIOD), values.keySet());
        BigDecimal[] income = values.get(PERIOD).get("100101");
        // assertEquals on BigDecimal also compares scale, so both values must come back with two
        // decimals: 100.00 for the debited item and 0.00 in the second slot.
        assertEquals(new BigDecimal("100.00"), income[0]);
        assertEquals(new BigDecimal("0.00"), income[1]);
    }
}
