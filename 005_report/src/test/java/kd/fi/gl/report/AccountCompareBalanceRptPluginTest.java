/*
 * Compares the main book's balances with those of book type MGMT for the same period, where both
 * books use the same account table. For each account it checks the closing debit in both books,
 * the period difference and the closing difference. A different target table with no account
 * mapping is refused.
 */
package kd.fi.gl.report;

import static kd.fi.gl.report.Rpt.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.standin.DataStore;
import kd.bos.standin.ReportHost;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 37: balances of one book compared with another book's balances of the mapped accounts. */
class AccountCompareBalanceRptPluginTest {
    /**
     * Book type of the compared book, whose balances are saved through balanceOf.
     */
    private static final long MGMT = 6L;

    @BeforeEach
    void setUp() {
        DataStore.reset();
        ThreadCache.clear();
        book();
        balance(11L, CNY, 0L, P1, MAX, 100, 50, 20, 50, 20);
        balance(12L, CNY, 0L, P1, MAX, 0, 0, 80, 0, 80);
        // The compared book has a debit of 40 on account 11 instead of 50. Its closing debit is
        // 100 plus 40 less 20, which is 120, against 130 in the main book.
        balanceOf(MGMT, 11L, CNY, 0L, P1, MAX, new BigDecimal("100"), new BigDecimal("40"), new BigDecimal("20"), new BigDecimal("40"), new BigDecimal("20"));
        balanceOf(MGMT, 12L, CNY, 0L, P1, MAX, BigDecimal.ZERO, BigDecimal.ZERO, new BigDecimal("80"), BigDecimal.ZERO, new BigDecimal("80"));
    }

    private static ReportQueryParam param(long toTable) {
        return ReportHost.param("org", ORG, "booktype", BOOKTYPE, "tobooktype", MGMT, "accounttable", TABLE, "toaccounttable", toTable,
                "startperiod", P1, "endperiod", P1, "currency", "basecurrency", "periodtype", 5L);
    }

    @Test
    void sameTableComparesEachAccountWithItself() throws Throwable {
        List<Map<String, Object>> rows = ReportHost.run(new AccountCompareBalanceRptPlugin(), param(TABLE));
        assertEquals("11,12", col(rows, "accountfor"));
        assertEquals("11,12", col(rows, "accountto"));
        assertEquals("130,0", col(rows, "debitendfor"));
        assertEquals("120,0", col(rows, "debitendto"));
        // The period debit difference is the compared book's 40 less the main book's 50.
        assertEquals("-10,0", col(rows, "debitdiffcur"));
        // the closing difference reads on its side: 10 less on the debit side is 10 on the credit side
        assertEquals("0,0", col(rows, "debitdiffend"));
        assertEquals("10,0", col(rows, "creditdiffend"));
        // another table needs an account mapping
        assertThrows(KDBizException.class, () -> ReportHost.run(new AccountCompareBalanceRptPlugin(), param(8L)));
    }
}
