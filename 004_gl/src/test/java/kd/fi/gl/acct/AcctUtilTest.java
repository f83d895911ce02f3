/*
 * Checks that a balance formula can select assist values by a property of their base data, going
 * through ReClassBalanceServiceImpl.getBalance. The test builds a book, a period and an account
 * with two check item dimensions, then two assist groups with one balance row each. save stores
 * one record from name/value pairs, and debit sends a one-formula request and reads its value.
 * Both groups share customer Alpha and differ only in supplier, so only the second dimension's
 * property filter decides which balance row counts.
 */
package kd.fi.gl.acct;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.util.JSONUtils;
import kd.fi.gl.service.ReClassBalanceServiceImpl;
import org.junit.jupiter.api.Test;

/** Job 49: a formula picking assist values by a property of their base data ("D2|name:Beta"), through the balance service. */
class AcctUtilTest {

    /**
     * kv alternates field name and value. The record is saved at once and returned with its pk
     * set.
     */
    private static DynamicObject save(String entity, Object... kv) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            obj.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /**
     * The request uses org O1, book type BT, amount type JF, year and period "0" (zero offsets
     * from fy 2024 and period 3) and a blank currency. The value is read from result k1, field v.
     */
    private static BigDecimal debit(String accountAndAssists) throws Exception {
        String json = new ReClassBalanceServiceImpl().getBalance("ACCT", "{\"formulaName\":\"ACCT\",\"commParam\":{\"fy\":2024,"
                + "\"period\":3,\"org\":\"O1\"},\"param\":{\"k1\":[\"O1\",\"BT\",\"" + accountAndAssists + "\",\"JF\",\"0\",\"0\",\"\"]}}");
        Map<String, Map<String, Object>> result = JSONUtils.cast(json, Map.class);
        return new BigDecimal(String.valueOf(result.get("k1").get("v")));
    }

    @Test
    void aSecondDimensionsPropertyValueIsMatchedWithItsOwnValue() throws Exception {
        // Clears records from earlier tests so ids and balances do not mix.
        DataStore.reset();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        DynamicObject org = save("bos_org", "number", "O1");
        DynamicObject bookType = save("bd_accountbookstype", "number", "BT", "accounttype", "1");
        DynamicObject table = save("bd_accounttable", "number", "T");
        // Period 20240003 of period type 9 is the book's current period and the period on every
        // balance row. Its end date, 2024-03-31, lies inside the account's validity range.
        save("bd_period", "id", 20240003L, "periodtype", 9L, "periodyear", 2024, "periodnumber", 3, "number", "202403",
                "isadjustperiod", false, "begindate", f.parse("2024-03-01"), "enddate", f.parse("2024-03-31"));
        save("gl_accountbook", "org", org.getPkValue(), "bookstype", bookType.getPkValue(), "accounttable", table.getPkValue(),
                "periodtype", 9L, "curperiod", 20240003L);
        DynamicObject acct = save("bd_accountview", "id", 11L, "masterid", 11L, "number", "1001", "longnumber", "1001",
                "accounttable", table.getPkValue(), "dc", "1", "isleaf", true, "level", 1, "startdate", f.parse("2000-01-01"),
                "enddate", f.parse("2999-12-31"));
        // Each row holds the assist number, the flex field and the base data entity of one
        // dimension.
        String[][] dims = {{"D1", "f0001", "bd_customer"}, {"D2", "f0002", "bd_supplier"}};
        kd.bos.db.DBRoute gl = kd.bos.db.DBRoute.of("gl");
        // The account and check item rows are written directly through the gl route. The deletes
        // come first so that each run leaves one account row and one row per check item.
        kd.bos.db.DB.execute(gl, "delete from t_bd_accountasstactitem where fid = 11");
        kd.bos.db.DB.execute(gl, "delete from t_bd_account where fid = 11");
        kd.bos.db.DB.execute(gl, "insert into t_bd_account (fid, fmasterid, fnumber, faccounttableid) values (11, 11, '1001', ?)",
                new Object[] {table.getPkValue()});
        for (String[] d : dims) {
            // Value type "1" makes valuesource the entity, so these dimensions resolve through
            // bd_customer or bd_supplier and gl_assist_bd.
            DynamicObject type = save("bd_asstacttype", "number", d[0], "flexid", 2L, "valuetype", "1", "valuesource", d[2], "flexfield", d[1]);
            acct.getDynamicObjectCollection("checkitementry").addNew().set("asstactitem", type);
            kd.bos.db.DB.execute(gl, "insert into t_bd_accountasstactitem (fentryid, fid, fasstactitemid) values (?, 11, ?)",
                    new Object[] {type.getPkValue(), type.getPkValue()});
        }
        SaveServiceHelper.save(new DynamicObject[] {acct});
        // The name Alpha exists in both dimensions, so a property match must use each dimension's
        // own base data.
        save("bd_customer", "id", 601L, "masterid", 601L, "number", "C1", "name", "Alpha");
        save("bd_supplier", "id", 701L, "masterid", 701L, "number", "S1", "name", "Alpha");
        save("bd_supplier", "id", 702L, "masterid", 702L, "number", "S2", "name", "Gamma");
        // Each row holds hg, customer id, supplier id and amount. Group 901 is C1 with S1 for 80,
        // and group 902 is C1 with S2 for 30.
        long[][] groups = {{901L, 601L, 701L, 80L}, {902L, 601L, 702L, 30L}};
        for (long[] g : groups) {
            save("gl_assist_bd", "hg", g[0], "asstype", "f0001", "assval", g[1]);
            save("gl_assist_bd", "hg", g[0], "asstype", "f0002", "assval", g[2]);
            save("gl_balance", "org", org.getPkValue(), "booktype", bookType.getPkValue(), "accounttable", table.getPkValue(),
                    "account", 11L, "assgrp", g[0], "period", 20240003L, "endperiod", 99999999L, "debitlocal", BigDecimal.valueOf(g[3]),
                    "endlocal", BigDecimal.valueOf(g[3]));
        }
        // D1 named Alpha matches C1 in both groups, while D2 named Gamma matches only S2. That
        // leaves group 902 and its 30.
        assertEquals(0, new BigDecimal("30").compareTo(debit("1001|D1|name:Alpha|D2|name:Gamma")));
        // no supplier is named Beta: nothing (the lookup's fallback must not take the first dimension's value)
        assertEquals(0, BigDecimal.ZERO.compareTo(debit("1001|D1|name:Alpha|D2|name:Beta")));
    }
}
