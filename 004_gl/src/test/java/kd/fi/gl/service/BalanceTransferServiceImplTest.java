/*
 * Exercises two parts of the account switch: BalanceTransferServiceImpl moving a balance between
 * two accounts of one table and reversing it, and AcccurrentTransRecordImpl refusing to move
 * reciprocal records to a new account that lacks the needed dimension. Each test resets DataStore
 * and saves periods 3 and 4 with their begin and end dates, the book, and one old and one new
 * account. Balances go into t_gl_balance by SQL, and rows() reads them back ordered by account and
 * period. cleanUp deletes the balance rows of both accounts after each test.
 */
package kd.fi.gl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.accountref.AccountRef;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.standin.DataStore;
import kd.fi.gl.util.GLUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 37: switching accounts moves balances to the mapped accounts (and back); reciprocal records need the new account's dimension. */
class BalanceTransferServiceImplTest {
    private static final DBRoute GL = DBRoute.of("gl");
    private static final long OLD = 9141231L;
    private static final long NEW = 9141241L;

    @AfterEach
    void cleanUp() {
        // Runs after each test, so even a failed assertion leaves no rows of these two accounts
        // for the next test.
        DB.execute(GL, "delete from t_gl_balance where faccountid in (?, ?)", new Object[] {OLD, NEW});
    }

    @Test
    void mappingInsideOneTableMovesTheBalance() throws Exception {
        DataStore.reset();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        Date date = f.parse("2024-04-10");
        Fixture.save("bd_period", "id", 20240003L, "periodtype", 9L, "periodyear", 2024, "periodnumber", 3,
                "begindate", f.parse("2024-03-01"), "enddate", f.parse("2024-03-31"));
        Fixture.save("bd_period", "id", 20240004L, "periodtype", 9L, "periodyear", 2024, "periodnumber", 4,
                "begindate", f.parse("2024-04-01"), "enddate", f.parse("2024-04-30"));
        // The book's current period is 20240004, the saved period whose date range holds the
        // switch date.
        Fixture.save("gl_accountbook", "org", 1L, "bookstype", 2L, "accounttable", 3L, "isbizunit", true, "periodtype", 9L,
                "curperiod", 20240004L);
        Fixture.save("bd_accountview", "id", OLD, "masterid", OLD, "accounttable", 3L);
        Fixture.save("bd_accountview", "id", NEW, "masterid", NEW, "accounttable", 3L);
        DB.execute(GL, "insert into t_gl_balance (fid, forgid, fbooktypeid, faccounttableid, faccountid, fperiodid, fendperiodid,"
                + " fendlocal, fyeardebitlocal) values (?, 1, 2, 3, ?, 20240003, ?, 500, 600)", new Object[] {OLD, OLD, GLUtil.MAX_PERIOD});
        AccountRef accountRef = new AccountRef();
        accountRef.addAccountRef(NEW, OLD, null);
        // Old and new table are both 3, so the mapping stays inside one table and no
        // gl_book_version is saved for this case.
        AccountTableRef ref = new AccountTableRef(3L, 3L, accountRef);
        BalanceTransferServiceImpl service = new BalanceTransferServiceImpl();
        // The check is asserted to succeed on this data before enable is called.
        assertTrue(service.enableCheck(1L, date, ref).isSuccess());
        service.enable(1L, date, ref);
        // Each entry is account, period and closing: OLD keeps its 20240003 row with 500, and NEW
        // gains a 20240004 row closing 500, so the balance is copied forward while OLD's row
        // stays.
        assertEquals("[9141231,20240003,500, 9141241,20240004,500]", rows().toString());
        service.disable(1L, date, ref);
        // After disable only OLD's row is left, exactly as before enable.
        assertEquals("[9141231,20240003,500]", rows().toString());   // the new account's opening row is taken back
    }

    @Test
    void reciprocalRecordsNeedADimensionOnTheMappedNewAccount() throws Exception {
        DataStore.reset();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        Date date = f.parse("2024-04-10");
        Fixture.save("bd_period", "id", 20240003L, "periodtype", 9L, "periodyear", 2024, "periodnumber", 3,
                "begindate", f.parse("2024-03-01"), "enddate", f.parse("2024-03-31"));
        Fixture.save("bd_period", "id", 20240004L, "periodtype", 9L, "periodyear", 2024, "periodnumber", 4,
                "begindate", f.parse("2024-04-01"), "enddate", f.parse("2024-04-30"));
        // This book is already on new table 4, and its version names table 3 as the old table the
        // record below belongs to.
        Fixture.save("gl_accountbook", "org", 1L, "bookstype", 2L, "accounttable", 4L, "isbizunit", true, "periodtype", 9L);
        Fixture.save("gl_book_version", "org", 1L, "booktype", 2L, "oldaccttab", 3L, "accounttable", 4L, "enableperiod", 20240004L,
                "enabledate", f.parse("2024-04-01"), "disabledate", GLUtil.getEndDate());
        Fixture.save("bd_accountview", "id", OLD, "masterid", OLD, "accounttable", 3L, "accheck", true);
        // Both accounts are marked accheck, and NEW's number 2241 is the one the expected error
        // message names.
        Fixture.save("bd_accountview", "id", NEW, "masterid", NEW, "accounttable", 4L, "accheck", true, "number", "2241");
        // One open record of 80 on OLD in period 20240003, effective until GLUtil.getEndDate(),
        // which enable would have to carry to NEW.
        DynamicObject record = Fixture.save("gl_acccurrent", "org", 1L, "booktype", 2L, "accounttable", 3L, "account", OLD, "period", 20240003L, "status", "0",
                "amount", new java.math.BigDecimal("80"), "amountbal", new java.math.BigDecimal("80"), "effectivedate", f.parse("2024-03-05"),
                "uneffectivedate", GLUtil.getEndDate(), "assgrp", 0L, "currency", 1L, "localcurrency", 1L);
        AccountRef accountRef = new AccountRef();
        accountRef.addAccountRef(NEW, OLD, null);
        // enable is called directly, with no check first, and must throw because NEW has no
        // reciprocal dimension type set.
        KDBizException e = assertThrows(KDBizException.class,
                () -> new AcccurrentTransRecordImpl().enable(1L, date, new AccountTableRef(3L, 4L, accountRef)));
        assertEquals("往来科目新科目2241的往来核算纬度类型为空，请检查新科目属性是否包含往来核算维度。", e.getMessage());
        // After the throw the record is still effective to the end date and no second record
        // exists, so the failure leaves gl_acccurrent unchanged.
        assertEquals(GLUtil.getEndDate(), DataStore.get("gl_acccurrent", record.getPkValue()).getDate("uneffectivedate"));
        assertEquals(1, DataStore.all("gl_acccurrent").size());
    }

    private static List<String> rows() {
        // Column 4 is fendlocal, and the ordering keeps the expected strings stable; a null
        // closing amount would throw in stripTrailingZeros.
        return DB.query(GL, "select faccountid, fperiodid, fbeginlocal, fendlocal from t_gl_balance where faccountid in (?, ?) order by faccountid, fperiodid",
                new Object[] {OLD, NEW}, rs -> {
                    List<String> r = new ArrayList<>();
                    while (rs.next()) r.add(rs.getLong(1) + "," + rs.getLong(2) + "," + rs.getBigDecimal(4).stripTrailingZeros().toPlainString());
                    return r;
                });
    }
}
