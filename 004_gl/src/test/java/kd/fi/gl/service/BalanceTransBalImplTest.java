/*
 * Checks that enabling a switch from account table 3 to table 4 makes BalanceTransBalImpl open the
 * mapped new account with the old account's last closing balance. The test saves periods 3 and 4,
 * a book already on table 4 with a version recording old table 3 and enable period 20240004, and
 * one account in each table. It then inserts the old balance row by SQL, maps NEW to OLD and calls
 * enable. Finally it reads NEW's rows back as text for comparison, and cleanUp removes both
 * accounts' rows afterwards.
 */
package kd.fi.gl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.accountref.AccountRef;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.standin.DataStore;
import kd.fi.gl.util.GLUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 37: on an account-table switch the old accounts' balances are carried to the mapped new accounts. */
class BalanceTransBalImplTest {

    private static final DBRoute GL = DBRoute.of("gl");
    private static final long OLD = 9131231L;
    private static final long NEW = 9131241L;

    @AfterEach
    void cleanUp() {
        // Balance rows are written by direct SQL and by enable, not through DataStore, so they are
        // deleted by account id after every test; NEW must be listed because enable writes its
        // rows.
        DB.execute(GL, "delete from t_gl_balance where faccountid in (?, ?)", new Object[] {OLD, NEW});
    }

    @Test
    void thePreviousPeriodsClosingBalanceOpensTheNewAccount() throws Exception {
        DataStore.reset();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        Date date = f.parse("2024-04-10");
        Fixture.save("bd_period", "id", 20240003L, "periodtype", 9L, "periodyear", 2024, "periodnumber", 3);
        Fixture.save("bd_period", "id", 20240004L, "periodtype", 9L, "periodyear", 2024, "periodnumber", 4);
        Fixture.save("gl_accountbook", "org", 1L, "bookstype", 2L, "accounttable", 4L, "isbizunit", true);
        Fixture.save("gl_book_version", "org", 1L, "booktype", 2L, "oldaccttab", 3L, "accounttable", 4L, "enableperiod", 20240004L,
                "enabledate", f.parse("2024-04-01"), "disabledate", GLUtil.getEndDate());
        Fixture.save("bd_accountview", "id", OLD, "masterid", OLD, "accounttable", 3L);
        Fixture.save("bd_accountview", "id", NEW, "masterid", NEW, "accounttable", 4L);
        // OLD is passed twice, as fid and as faccountid; the row sits in period 20240003 with
        // closing 500 and year debit 600, and its end period is GLUtil.MAX_PERIOD.
        DB.execute(GL, "insert into t_gl_balance (fid, forgid, fbooktypeid, faccounttableid, faccountid, fperiodid, fendperiodid,"
                + " fendlocal, fyeardebitlocal) values (?, 1, 2, 3, ?, 20240003, ?, 500, 600)", new Object[] {OLD, OLD, GLUtil.MAX_PERIOD});
        AccountRef accountRef = new AccountRef();
        // NEW is mapped to OLD with no further detail, the only mapping enable has to carry out.
        accountRef.addAccountRef(NEW, OLD, null);
        new BalanceTransBalImpl().enable(1L, date, new AccountTableRef(3L, 4L, accountRef));
        List<String> rows = DB.query(GL, "select faccounttableid, fperiodid, fbeginlocal, fendlocal, fyeardebitlocal from t_gl_balance"
                + " where faccountid = ?", new Object[] {NEW}, rs -> {
                    List<String> r = new ArrayList<>();
                    while (rs.next()) {
                        r.add(rs.getLong(1) + "," + rs.getLong(2) + "," + plain(rs.getBigDecimal(3)) + "," + plain(rs.getBigDecimal(4))
                                + "," + plain(rs.getBigDecimal(5)));
                    }
                    return r;
                });
        // Worked: the closing 500 of period 20240003 becomes both begin and end 500 of NEW in
        // period 20240004 on table 4, and the year debit 600 carries over unchanged, giving the
        // single row 4,20240004,500,500,600.
        assertEquals(Arrays.asList("4,20240004,500,500,600"), rows);
    }

    /**
     * Strips trailing zeros so a stored 500.00 reads as 500, and toPlainString keeps 600 from
     * printing as 6E+2; a null column value would throw here.
     */
    private static String plain(BigDecimal v) {
        return v.stripTrailingZeros().toPlainString();
    }
}
