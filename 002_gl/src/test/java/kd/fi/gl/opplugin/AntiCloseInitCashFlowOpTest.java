/*
 * Runs the anticloseinitcashflow operation on account books and checks the cash-flow-ended flag it
 * leaves. The helper saves books of org 1 and book type 2 whose current period is 202, with the
 * enabled flag, the ended flag and the cash-flow start period chosen per test. A book whose
 * cash-flow start differs from its current period is refused until a gl_openedperiod record covers
 * that start period.
 */
package kd.fi.gl.opplugin;

import static kd.fi.gl.OpKit.msgs;
import static kd.fi.gl.OpKit.run;
import static kd.fi.gl.OpKit.saved;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;
import kd.bos.standin.OperationHost;
import kd.fi.gl.OpKit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 18: reversing the end of cash-flow initialization of account books. */
class AntiCloseInitCashFlowOpTest {

    @BeforeEach
    void setUp() {
        OpKit.reset();
        OperationHost.register("gl_accountbook", "anticloseinitcashflow", AntiCloseInitCashFlowOp.class).persist(OperationHost.Persist.NONE);
    }

    /**
     * The current period is always 202, so passing 202 makes the book sit in its cash-flow start
     * period.
     */
    private static DynamicObject book(boolean enable, boolean ended, long cashInitPeriod) {
        return saved("gl_accountbook", "org", 1L, "bookstype", 2L, "enable", enable, "isendinitcashflow", ended,
                "cashinitperiod", cashInitPeriod, "curperiod", 202L);
    }

    @Test
    void antiInitClearsTheFlagOfABookStillInItsInitPeriod() {
        DynamicObject b = book(true, true, 202L);
        assertTrue(run("anticloseinitcashflow", "gl_accountbook", b).isSuccess());
        assertFalse(DataStore.get("gl_accountbook", b.getPkValue()).getBoolean("isendinitcashflow"));
    }

    @Test
    void antiInitRefusesDisabledReversedAndLaterBooksButNotAHistoryOpenedPeriod() {
        DynamicObject disabled = book(false, true, 202L);
        DynamicObject reversed = book(true, false, 202L);
        // This book's cash-flow start 201 is earlier than its current period 202.
        DynamicObject later = book(true, true, 201L);
        String m = msgs(run("anticloseinitcashflow", "gl_accountbook", disabled, reversed, later));
        // Three refusals: the book is disabled, already reversed, or its current period is not the
        // initialization period.
        assertTrue(m.contains("该账簿已禁用") && m.contains("已反初始化") && m.contains("当前期间非初始化期间"), m);
        // The refused book keeps its ended flag.
        assertTrue(DataStore.get("gl_accountbook", later.getPkValue()).getBoolean("isendinitcashflow"));
        // After period 201 is recorded as opened for org 1 and book type 2, the same book is
        // accepted.
        saved("gl_openedperiod", "org", 1L, "booktype", 2L, "period", 201L);
        assertTrue(run("anticloseinitcashflow", "gl_accountbook", later).isSuccess());
    }
}
