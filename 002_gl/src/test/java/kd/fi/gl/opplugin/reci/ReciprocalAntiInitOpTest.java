/*
 * Checks the anti-init operation on the reciprocal end-init list. Undoing a finished reciprocal
 * initialization must clear the account's initial balance rows, reopen its init state and reset
 * the record link in t_gl_initacccurrent. The case must also be refused when the row's init period
 * is missing or is not the book's current period. Rows come from row(), which pairs the saved
 * account 1122 with a period. The org and book type travel in the OperateOption variables built by
 * option().
 */
package kd.fi.gl.opplugin.reci;

import static kd.fi.gl.OpKit.msgs;
import static kd.fi.gl.OpKit.run;
import static kd.fi.gl.OpKit.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.standin.DataStore;
import kd.bos.standin.OperationHost;
import kd.fi.gl.OpKit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 23: reversing the end of reciprocal initialization for the selected accounts (the op and its ReciprocalAntiInitValidator). */
class ReciprocalAntiInitOpTest {
    /**
     * Entity of the list rows that are handed to the operation.
     */
    private static final String LIST = "gl_reci_endinitlist";

    private DynamicObject acct;
    private DynamicObject p202;

    @BeforeEach
    void setUp() {
        OpKit.reset();
        DB.execute(DBRoute.of("gl"), "delete from t_gl_initacccurrent");
        // Persistence mode NONE means the changes checked below are those the operation makes
        // itself.
        OperationHost.register(LIST, "antiinit", ReciprocalAntiInitOp.class).persist(OperationHost.Persist.NONE);
        // Book for org 1 and book type 2, whose current period is 202. Only period 202 is expected
        // to pass the period check.
        saved("gl_accountbook", "org", 1L, "bookstype", 2L, "curperiod", 202L);
        acct = saved("bd_accountview", "id", 9L, "masterid", 9L, "number", "1122", "fullname", "AR");
        p202 = saved("bd_period", "id", 202L);
    }

    private static OperateOption option() {
        OperateOption o = OperateOption.create();
        // The org and book type are passed as strings that match the book saved in setUp.
        o.setVariableValue("org", "1");
        o.setVariableValue("bookstype", "2");
        return o;
    }

    /**
     * Builds an unsaved list row for the shared account with the given period as its init period.
     */
    private DynamicObject row(DynamicObject period) {
        DynamicObject r = DataStore.newObject(LIST);
        r.set("account", acct);
        r.set("period", period);
        return r;
    }

    @Test
    void antiInitReopensTheAccountAndDropsItsInitialData() {
        // An init state marked as finished for the same org, book type and account; the case
        // expects it to be flipped back.
        DynamicObject state = saved("gl_reci_init_state", "org", 1L, "booktype", 2L, "account", acct, "isendinit", true);
        // An initial balance row at period 0 with status "0"; after anti-init no gl_acccurrent row
        // may remain.
        saved("gl_acccurrent", "org", 1L, "booktype", 2L, "account", acct, "period", 0L, "status", "0");
        // The raw row links account 9 to reciprocal record 77. The assert below expects the link
        // reset to 0 while the row itself stays.
        DB.execute(DBRoute.of("gl"), "insert into t_gl_initacccurrent (fid, forgid, fbooktypeid, faccountid, freciprocalrecordid) values (?, ?, ?, ?, ?)",
                new Object[] {1L, 1L, 2L, 9L, 77L});
        assertTrue(run("antiinit", LIST, option(), row(p202)).isSuccess());
        assertTrue(DataStore.all("gl_acccurrent").isEmpty());
        assertFalse(DataStore.get("gl_reci_init_state", state.getPkValue()).getBoolean("isendinit"));
        long recordId = DB.query(DBRoute.of("gl"), "select freciprocalrecordid from t_gl_initacccurrent where fid = 1",
                rs -> rs.next() ? rs.getLong(1) : -1L);
        // -1 would mean the row was deleted, so the expected 0 separates resetting the link from
        // removing the row.
        assertEquals(0L, recordId);
    }

    @Test
    void antiInitNeedsTheInitPeriodToBeTheCurrentOne() {
        // Period 201 differs from the book's current period 202, so the mismatch message names the
        // account by number and full name.
        String m = msgs(run("antiinit", LIST, option(), row(saved("bd_period", "id", 201L))));
        assertTrue(m.contains("1122AR科目初始化期间不是账簿当前期间"), m);
        // A period with id 0 counts as unset.
        DynamicObject none = DataStore.newObject("bd_period");
        none.set("id", 0L);
        m = msgs(run("antiinit", LIST, option(), row(none)));
        assertTrue(m.contains("没有设置初始化期间"), m);
        // The unset case must not also report a mismatch, so the missing-period check comes first
        // and stops the comparison for that row.
        assertFalse(m.contains("不是账簿当前期间"), m);
    }
}
