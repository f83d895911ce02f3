/*
 * Tests the balance carry-over analysis on account 13, which is given a required, detailed
 * dimension on assist type 401. Balances with and without that dimension are then saved. biztype 1
 * reports balances missing a now-required dimension, 2 reports balances carrying a dimension the
 * account does not have, and "1,2" reports both.
 */
package kd.fi.gl.report;

import static kd.fi.gl.report.Rpt.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.ReportHost;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 38: balance carry-over analysis finds balances lacking a dimension their account now requires. */
class BalanceCarryOverQueryRptTest {

    @BeforeEach
    void setUp() {
        DataStore.reset();
        ThreadCache.clear();
        book();
        customers();
        DynamicObject acct = DataStore.get("bd_accountview", 13L);
        // The new check-item row requires assist type 401 on account 13, so balances saved with
        // assist group 0 lack it.
        DynamicObject row = acct.getDynamicObjectCollection("checkitementry").addNew();
        row.set("asstactitem", DataStore.get("bd_asstacttype", 401L));
        row.set("isrequire", true);
        row.set("isdetail", true);
        row.set("enaccheck", false);
        SaveServiceHelper.save(new DynamicObject[] {acct});
        // Assist group 505 carries customer 601 in f0001, so its 20 is not reported as missing.
        save("gl_assist", "id", 505L, "value", "{\"f0001\":601}");
        balance(13L, CNY, 0L, P1, MAX, 0, 30, 0, 30, 0);     // booked before the dimension was required
        balance(13L, CNY, 505L, P1, MAX, 0, 20, 0, 20, 0);
    }

    /**
     * Runs the report as of P2 with an empty account collection; the assertions show that every
     * account is still checked.
     */
    private static List<Map<String, Object>> run(String bizTypes) throws Throwable {
        return ReportHost.run(new BalanceCarryOverQueryRpt(), ReportHost.param("biztype", bizTypes, "org", ref("bos_org", ORG),
                "booktype", ref("bd_accountbookstype", BOOKTYPE), "startperiod", DataStore.get("bd_period", P2), "accounttable", ref("bd_accounttable", TABLE),
                "account", new kd.bos.dataentity.entity.DynamicObjectCollection()));
    }

    @Test
    void balancesWithoutTheRequiredDimension() throws Throwable {
        List<Map<String, Object>> rows = run("1");
        assertEquals("112201", col(rows, "accountnum"));      // only the balance without a customer
        assertEquals("30", col(rows, "debitlocal"));
        // The message names f0001 as the dimension to add, with nothing to delete and no tree leaf
        // to add.
        assertEquals("{\"addMustInputAssists\":[\"f0001\"],\"deleteAssists\":[],\"treeBaseAddLeaf\":[]}", col(rows, "assistdifferentmsg"));
    }

    @Test
    void balancesWithADimensionTheAccountDropped() throws Throwable {
        // Group 506 adds f0009, a dimension that account 13 lacks, so its USD 9 is reported under
        // biztype 2.
        save("gl_assist", "id", 506L, "value", "{\"f0001\":601,\"f0009\":5}");
        balance(13L, USD, 506L, P1, MAX, 0, 9, 0, 9, 0);
        List<Map<String, Object>> rows = run("2");
        assertEquals("9", col(rows, "debitlocal"));
        // Together the two types list the 30 without a customer and the 9 with the extra
        // dimension.
        assertEquals("30,9", col(run("1,2"), "debitlocal"));
    }
}
