/*
 * Tests BalanceServiceImpl through getBalance (JSON in and out) and getBalanceData (a
 * BalanceQueryParam in, row maps out). setUp saves account 11 with direction "1" and account 12
 * with "-1", with end balances 100 and 40 on org 1, book type 2, table 3 and period 2024001001.
 * The first test expects 100 for 11 and -40 for 12, so the result is signed by direction. An
 * account table id of 0 yields null. Filtering by one assist value returns only that value's
 * balance.
 */
package kd.fi.gl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.util.JSONUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 49: another app fetches GL balances through the balance micro-service. */
class BalanceServiceImplTest {

    @BeforeEach
    void setUp() {
        DataStore.reset();
        account(11L, "1");
        account(12L, "-1");
        balance(11L, 100);
        balance(12L, 40);
    }

    /**
     * Saves a bd_accountview with only its id and balance direction.
     */
    private static void account(long id, String dc) {
        DynamicObject acct = BusinessDataServiceHelper.newDynamicObject("bd_accountview");
        acct.set("id", id);
        acct.set("dc", dc);
        SaveServiceHelper.save(new DynamicObject[] {acct});
    }

    /**
     * Each row matches param() on org, book type, table and period id, and uses endperiod
     * 99999999999, so the query reaches it.
     */
    private static void balance(long account, int endlocal) {
        DynamicObject bal = BusinessDataServiceHelper.newDynamicObject("gl_balance");
        bal.set("org", 1L);
        bal.set("booktype", 2L);
        bal.set("accounttable", 3L);
        bal.set("account", account);
        bal.set("period", 2024001001L);
        bal.set("endperiod", 99999999999L);
        bal.set("endlocal", BigDecimal.valueOf(endlocal));
        SaveServiceHelper.save(new DynamicObject[] {bal});
    }

    /**
     * Selects account and endlocal grouped by account, for the same org, book type, table and
     * period as the helper rows.
     */
    private static BalanceQueryParam param() {
        BalanceQueryParam param = new BalanceQueryParam();
        param.setOrgId(1L);
        param.setBookTypeId(2L);
        param.setAccountTableId(3L);
        param.setPeriodId(2024001001L);
        param.addSelector("account");
        param.addSelector("endlocal");
        param.addGroupBy("account");
        return param;
    }

    @Test
    void endBalancesComeBackPerAccountSignedByDirection() throws Exception {
        String json = new BalanceServiceImpl().getBalance(JSONUtils.toString(param()));
        List<Map<String, Object>> rows = JSONUtils.cast(json, List.class);
        Map<Long, BigDecimal> byAccount = new TreeMap<>();
        // account is read through Number because JSON numbers may come back as Integer or Long,
        // and endlocal through toString into BigDecimal. Amounts are compared with compareTo, so
        // scale differences like 100 and 100.00 pass.
        rows.forEach(r -> byAccount.put(((Number) r.get("account")).longValue(), new BigDecimal(r.get("endlocal").toString())));
        Map<Long, BigDecimal> expected = new HashMap<>();
        expected.put(11L, new BigDecimal("100"));
        expected.put(12L, new BigDecimal("-40"));
        assertEquals(expected.keySet(), byAccount.keySet());
        expected.forEach((k, v) -> assertEquals(0, v.compareTo(byAccount.get(k)), "account " + k));
    }

    @Test
    void withoutTableNorBookThereIsNoAnswer() {
        BalanceQueryParam param = param();
        // Zeroing only the table id is enough to get null instead of an empty list.
        param.setAccountTableId(0L);
        assertNull(new BalanceServiceImpl().getBalanceData(param));
    }

    @Test
    void anAccountAskedWithAnAssistValueGetsOnlyThatValuesBalance() {
        long acct = 9131511L;
        // Earlier leftovers of this account id are deleted first so the raw inserts do not
        // collide. The account and its single assist item type 71 live only in gl tables written
        // by SQL.
        DB.execute(DBRoute.of("gl"), "delete from t_bd_accountasstactitem where fid = ?", new Object[] {acct});
        DB.execute(DBRoute.of("gl"), "delete from t_bd_account where fid = ?", new Object[] {acct});
        DB.execute(DBRoute.of("gl"), "insert into t_bd_account (fid, fmasterid) values (?, ?)", new Object[] {acct, acct});
        DB.execute(DBRoute.of("gl"), "insert into t_bd_accountasstactitem (fentryid, fid, fasstactitemid) values (?, ?, 71)",
                new Object[] {acct + 1, acct});
        Fixture.save("bd_asstacttype", "id", 71L, "flexfield", "f0001");
        Fixture.save("bd_accountview", "id", acct, "masterid", acct, "number", "1122", "longnumber", "1122", "isleaf", true,
                "accounttable", 3L, "dc", "1");
        // Two assist groups of flex field f0001: group 901 holds value 501 and group 902 holds
        // value 502; their balances below are 60 and 40.
        Fixture.save("gl_assist_bd", "hg", 901L, "asstype", "f0001", "assval", 501L);
        Fixture.save("gl_assist_bd", "hg", 902L, "asstype", "f0001", "assval", 502L);
        for (Object[] r : new Object[][] {{901L, 60}, {902L, 40}}) {
            Fixture.save("gl_balance", "org", 1L, "booktype", 2L, "accounttable", 3L, "account", acct, "assgrp", r[0],
                    "period", 2024001001L, "endperiod", 99999999999L, "endlocal", BigDecimal.valueOf((Integer) r[1]));
        }
        BalanceQueryParam param = param();
        Map<String, Long> dept501 = new HashMap<>();
        dept501.put("f0001", 501L);
        // Asks account acct for f0001 = 501 only, so only group 901 matches.
        param.setAccountAssgrp(acct, Collections.singletonList(dept501));
        List<Map<String, Object>> rows = new BalanceServiceImpl().getBalanceData(param);
        // One row, with 60, not the 100 total of both groups.
        assertEquals(1, rows.size(), rows.toString());
        assertEquals(0, new BigDecimal("60").compareTo(new BigDecimal(rows.get(0).get("endlocal").toString())), rows.toString());
    }
}
