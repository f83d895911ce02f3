/*
 * Runs CloseInitBalanceValidator on the gl_accountbook closeinit operation. setUp seeds account
 * table 5 and a leaf account 9 of account type 70. The helpers save a book per org with current
 * period 202 and a two-decimal base currency, and save opening balances of account 9 for an org in
 * local currency. A book passes only when it is enabled, has not ended initialization, and its
 * opening debits equal its credits.
 */
package kd.fi.gl.opplugin;

import static kd.fi.gl.OpKit.msgs;
import static kd.fi.gl.OpKit.run;
import static kd.fi.gl.OpKit.saved;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.OperationHost;
import kd.fi.gl.OpKit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 20: ending opening-balance initialization needs an enabled book whose opening balances balance. */
class CloseInitBalanceValidatorTest {

    private DynamicObject account;

    @BeforeEach
    void setUp() {
        OpKit.reset();
        OperationHost.op("gl_accountbook", "closeinit").validators(CloseInitBalanceValidator.class).persist(OperationHost.Persist.NONE);
        saved("bd_accounttable", "id", 5L);
        // Account 9 is its own master and carries account type 70.
        account = saved("bd_accountview", "id", 9L, "masterid", 9L, "bw", false,
                "accounttype", saved("bd_accounttype", "id", 70L, "accounttype", "1"));
    }

    /**
     * Every book saves currency id 1 with two decimals as its base currency.
     */
    private static DynamicObject book(long org, boolean enable, boolean ended) {
        return saved("gl_accountbook", "org", org, "bookstype", 2L, "enable", enable, "isendinit", ended, "accounttable", 5L,
                "curperiod", 202L, "basecurrency", saved("bd_currency", "id", 1L, "amtprecision", 2));
    }

    /**
     * Year-to-date amounts are zero, so only the opening debit and credit decide the balance.
     */
    private void initBal(long org, String debit, String credit) {
        saved("gl_initbalance", "org", org, "booktype", 2L, "account", account, "isdeleted", false,
                "begindebitlocal", new BigDecimal(debit), "begincreditlocal", new BigDecimal(credit),
                "yeardebitlocal", BigDecimal.ZERO, "yearcreditlocal", BigDecimal.ZERO);
    }

    @Test
    void aBookWithBalancedOpeningBalancesPasses() {
        // 100 debit and 100 credit on org 1 balance.
        initBal(1L, "100", "0");
        initBal(1L, "0", "100");
        OperationResult r = run("closeinit", "gl_accountbook", book(1L, true, false));
        assertTrue(r.isSuccess(), msgs(r));
    }

    @Test
    void disabledEndedAndUnbalancedBooksAreRefused() {
        // Only org 3 has balances, 100 debit against 60 credit, a difference of 40.
        initBal(3L, "100", "60");
        // Org 1's book is disabled, org 2's has ended initialization, and org 3's is out of
        // balance.
        String m = msgs(run("closeinit", "gl_accountbook", book(1L, false, false), book(2L, true, true), book(3L, true, false)));
        assertTrue(m.contains("账簿已禁用") && m.contains("已结束初始化，不能重复执行"), m);
        // The unbalanced book's message reports the opening local debit and says debit and credit
        // do not balance.
        assertTrue(m.contains("期初余额本位币借：") && m.contains("借贷不平"), m);
    }
}
