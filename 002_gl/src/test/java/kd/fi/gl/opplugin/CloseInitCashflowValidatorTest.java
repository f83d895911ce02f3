/*
 * Runs CloseInitCashflowValidator on gl_accountbook closeinitcashflow and reads the messages. The
 * book helper saves an org named from its id and a book with current period 202, with the enabled
 * flag, the cash-flow start period and both initialization flags chosen per test. A book passes
 * when it is enabled, has a cash-flow start equal to its current period, has not ended cash-flow
 * initialization and has ended balance initialization. A balance gap on cash accounts is reported
 * with the balanced common dimensions and their value names.
 */
package kd.fi.gl.opplugin;

import static kd.fi.gl.OpKit.msgs;
import static kd.fi.gl.OpKit.run;
import static kd.fi.gl.OpKit.saved;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.OperationHost;
import kd.fi.gl.OpKit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 18: ending cash-flow initialization needs an enabled, balance-initialized book in its cash-flow start period. */
class CloseInitCashflowValidatorTest {

    private DynamicObject bookType;

    @BeforeEach
    void setUp() {
        OpKit.reset();
        OperationHost.op("gl_accountbook", "closeinitcashflow").validators(CloseInitCashflowValidator.class).persist(OperationHost.Persist.NONE);
        saved("bd_accounttable", "id", 5L);
        bookType = saved("bd_accountbookstype", "id", 2L);
    }

    /**
     * cashInit is the cash-flow start period; 0 means none was entered, and any value other than
     * 202 is not the current period.
     */
    private DynamicObject book(long org, boolean enable, long cashInit, boolean cfEnded, boolean balEnded) {
        DynamicObject o = saved("bos_org", "id", org, "name", new LocaleString("Org" + org));
        return saved("gl_accountbook", "org", o, "bookstype", bookType, "enable", enable, "cashinitperiod", cashInit,
                "curperiod", 202L, "isendinitcashflow", cfEnded, "isendinit", balEnded, "accounttable", 5L, "basecurrency", 1L);
    }

    @Test
    void aBookReadyForItPasses() {
        OperationResult r = run("closeinitcashflow", "gl_accountbook", book(1L, true, 202L, false, true));
        assertTrue(r.isSuccess(), msgs(r));
    }

    @Test
    void eachUnreadyBookIsRefusedWithItsReason() {
        // Each book fails on one thing: disabled, no cash-flow start, start 201 not current, cash
        // flow already ended, balance initialization not ended.
        String m = msgs(run("closeinitcashflow", "gl_accountbook", book(1L, false, 202L, false, true), book(2L, true, 0L, false, true),
                book(3L, true, 201L, false, true), book(4L, true, 202L, true, true), book(5L, true, 202L, false, false)));
        assertTrue(m.contains("【Org1】该账簿已禁用") && m.contains("【Org2】账簿未录入现金流量初始化期间"), m);
        assertTrue(m.contains("【Org3】该账簿当前期间不是现金流量初始化期间") && m.contains("【Org4】已结束初始化"), m);
        assertTrue(m.contains("【Org5】科目余额表未初始化"), m);
    }

    @Test
    void everyBalancedDimensionAndEveryNamedValueThatDiffersIsNamed() {
        DynamicObject table = kd.bos.standin.DataStore.get("bd_accounttable", 5L);
        // Two common dimensions marked as balanced are added to account table 5, one sourced from
        // bd_project and one from bd_region.
        for (String[] d : new String[][] {{"Dept", "bd_project"}, {"Region", "bd_region"}}) {
            DynamicObject e = table.getDynamicObjectCollection("comassistentry").addNew();
            e.set("comassistname", d[0]);
            e.set("valuesourcetype", "1");
            e.set("valuesource", d[1]);
            e.set("isbalance", true);
        }
        kd.bos.standin.DataStore.save(table);
        saved("bd_project", "id", 1L, "name", "P1"); // value 2 has no record, so no name
        saved("bd_region", "id", 3L, "name", "R1");
        saved("bd_accountview", "id", 9L, "masterid", 9L, "iscash", true, "isleaf", true);
        // Each triple is project id, region id and opening local cash balance. Project 2 has no
        // record, so only project 1's name P1 and region 3's name R1 can appear.
        for (long[] v : new long[][] {{1L, 3L, 10L}, {2L, 3L, 5L}}) { // no cash flow entered: every balance differs
            saved("gl_balance", "org", 1L, "booktype", 2L, "accounttable", 5L, "account", 9L, "period", 202L, "endperiod", 999999L,
                    "comassist1", v[0], "comassist2", v[1], "beginlocal", java.math.BigDecimal.valueOf(v[2]), "endlocal", java.math.BigDecimal.ZERO);
        }
        String m = msgs(run("closeinitcashflow", "gl_accountbook", book(1L, true, 202L, false, true)));
        // The message must name the balanced dimensions and the names of the values that differ.
        assertTrue(m.contains("平衡公共维度") && m.contains("Dept") && m.contains("Region") && m.contains("P1") && m.contains("R1"), m);
    }
}
