/*
 * Checks ReciprocalInitSaveValidator on saving opening reciprocal balances. Each refused row
 * breaks one rule: the account is not reciprocal, or it is not a leaf, or the row's currency is
 * not allowed for the account.
 */
package kd.fi.gl.opplugin.reci;

import static kd.fi.gl.OpKit.msgs;
import static kd.fi.gl.OpKit.run;
import static kd.fi.gl.OpKit.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;
import kd.bos.standin.OperationHost;
import kd.fi.gl.OpKit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 23: opening reciprocal balances may only be entered for leaf reciprocal accounts in an allowed currency. */
class ReciprocalInitSaveValidatorTest {

    private DynamicObject usd;

    @BeforeEach
    void setUp() {
        OpKit.reset();
        // Only the validator is attached to "save", so a refused row never reaches the store.
        OperationHost.op("gl_initacccurrent", "save").validators(ReciprocalInitSaveValidator.class);
        saved("gl_accountbook", "org", 1L, "bookstype", 2L, "basecurrency", 1L, "curperiod", 202L);
        usd = saved("bd_currency", "id", 7L);
    }

    /**
     * Builds an unsaved balance row for org 1 and book type 2. Its new account has the given
     * reciprocal and leaf flags and acctcurrency "nocurrency", and the row always uses currency 7.
     */
    private DynamicObject row(long acctId, boolean accheck, boolean leaf) {
        DynamicObject acct = saved("bd_accountview", "id", acctId, "number", "1122." + acctId, "accheck", accheck, "isleaf", leaf,
                "acctcurrency", "nocurrency");
        DynamicObject r = DataStore.newObject("gl_initacccurrent");
        r.set("org", 1L);
        r.set("booktype", 2L);
        r.set("account", acct);
        // Currency 7 differs from the book's base currency 1. An account set to "nocurrency"
        // therefore fails the currency rule once its other checks pass.
        r.set("currency", usd);
        return r;
    }

    @Test
    void nonReciprocalNonLeafAndForeignCurrencyRowsAreRefused() {
        // Account 11 fails as non-reciprocal and account 12 as non-leaf. Account 13 passes both
        // flags and fails only because currency 7 is not the base currency.
        String m = msgs(run("save", "gl_initacccurrent", row(11L, false, true), row(12L, true, false), row(13L, true, true)));
        assertTrue(m.contains("非往来科目不可新增往来初始化数据"), m);
        assertTrue(m.contains("非明细科目不可新增往来初始化数据"), m);
        assertTrue(m.contains("该科目只能核算本位币"), m);
        // None of the three rows is stored, since each one breaks a rule.
        assertEquals(0, DataStore.all("gl_initacccurrent").size());
    }
}
