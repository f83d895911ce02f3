/*
 * Tests BalanceCarriedIntoLeafServiceImpl.update, which takes one map per move (org, parent
 * account, leaf account CHILD) and writes the parent's balance rows under the leaf in
 * t_gl_balance. Parent 11 has two org-1 rows (70 and 90) and one org-2 row (5). The moves are 11,
 * then 12, which has no balances, then 11 again. The leaf must end with exactly the two org-1
 * rows, so the org-2 row is not copied and the repeated 11 adds no duplicate.
 */
package kd.fi.gl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.standin.DataStore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 49: a parent account's balances are carried into a new leaf account below it. */
class BalanceCarriedIntoLeafServiceImplTest {

    private static final long CHILD = 9131101L;

    /**
     * Deletes the leaf's rows directly, since update writes them to the gl database.
     */
    @AfterEach
    void cleanUp() {
        DB.execute(DBRoute.of("gl"), "delete from t_gl_balance where faccountid = ?", new Object[] {CHILD});
    }

    /**
     * Every move uses org 1 and leaf CHILD; only the parent account varies.
     */
    private static Map<String, Object> param(long parent) {
        Map<String, Object> p = new HashMap<>();
        p.put("orgid", 1L);
        p.put("parentacctid", parent);
        p.put("acctid", CHILD);
        return p;
    }

    @Test
    void everyBalanceRowOfTheParentIsCopiedUnderTheLeaf() throws Exception {
        DataStore.reset();
        Fixture.save("gl_balance", "org", 1L, "booktype", 2L, "accounttable", 3L, "account", 11L, "period", 20240001L,
                "endperiod", 20240003L, "endlocal", new BigDecimal("70"));
        Fixture.save("gl_balance", "org", 1L, "booktype", 2L, "accounttable", 3L, "account", 11L, "period", 20240003L,
                "endperiod", 99999999L, "endlocal", new BigDecimal("90"));
        Fixture.save("gl_balance", "org", 2L, "booktype", 2L, "accounttable", 3L, "account", 11L, "period", 20240001L,
                "endperiod", 99999999L, "endlocal", new BigDecimal("5"));
        String json = new BalanceCarriedIntoLeafServiceImpl().update(Arrays.asList(param(11L), param(12L), param(11L)));
        // Parent 12 has no balances, yet the reply must still be success.
        assertEquals("[{\"success\":true}]", json, "a parent without balances stops the run");
        // Each row becomes "period:endlocal". stripTrailingZeros with toPlainString turns 70.00
        // into "70", so stored scale does not matter.
        List<String> rows = DB.query(DBRoute.of("gl"), "select fperiodid, fendlocal from t_gl_balance where faccountid = ? order by fperiodid",
                new Object[] {CHILD}, rs -> {
                    List<String> r = new ArrayList<>();
                    while (rs.next()) {
                        r.add(rs.getLong(1) + ":" + rs.getBigDecimal(2).stripTrailingZeros().toPlainString());
                    }
                    return r;
                });
        assertEquals(Arrays.asList("20240001:70", "20240003:90"), rows);
    }
}
