/*
 * Tests the close-period checkers that look at the book's accounts and related data:
 * reciprocal-account initialization, profit-and-loss balances, account-table versions in
 * adjustment periods, and related business books. setUp empties the store, saves a general-ledger
 * book on account table TABLE and saves period FEB with its dates. Each test saves the records a
 * checker reads and runs it through the check helper of BookStatusCloseCheckersTest. It then
 * changes one record and runs the checker again, so both the refusal and the success are shown.
 * The helpers account and balance build leaf accounts of TABLE and their FEB balance rows.
 */
package kd.fi.gl.closeperiod.plugin;

import static kd.fi.gl.closeperiod.plugin.BookStatusCloseCheckersTest.BOOK_TYPE;
import static kd.fi.gl.closeperiod.plugin.BookStatusCloseCheckersTest.FEB;
import static kd.fi.gl.closeperiod.plugin.BookStatusCloseCheckersTest.JAN;
import static kd.fi.gl.closeperiod.plugin.BookStatusCloseCheckersTest.ORG;
import static kd.fi.gl.closeperiod.plugin.BookStatusCloseCheckersTest.book;
import static kd.fi.gl.closeperiod.plugin.BookStatusCloseCheckersTest.check;
import static kd.fi.gl.closeperiod.plugin.BookStatusCloseCheckersTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfo;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.DataStore;
import kd.fi.bd.util.PeriodUtil;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 46: the close-period checks over the book's accounts, balances, account-table versions and related apps. */
class AccountCloseCheckersTest {

    /**
     * Account table id that setUp gives the book and that account and balance put on every account
     * and balance row, so they all belong to the book's table.
     */
    private static final long TABLE = 70L;
    /**
     * A second period id, saved with isadjustperiod true in the tests that need an adjustment
     * period; in the reciprocal test it is an end-init period that is not counted for FEB.
     */
    private static final long ADJ = 120240013L;
    /**
     * FEB_START and FEB_END bound period FEB; the adjustment-period contexts reuse them as their
     * begin and end dates.
     */
    private static final Date FEB_START = Date.valueOf("2024-02-01");
    private static final Date FEB_END = Date.valueOf("2024-02-29");

    /**
     * The book saved in setUp; the related-app test adds b_entry rows to it and saves it again.
     */
    private DynamicObject glBook;

    @BeforeEach
    void setUp() {
        DataStore.reset();
        // book() forces org ORG and book type BOOK_TYPE, so every context built with those two
        // values finds this book.
        glBook = book("accounttable", TABLE);
        // FEB is saved as a non-adjustment period, which is why the adjustment-period and
        // related-book checks take their normal path when FEB is closed.
        save("bd_period", "id", FEB, "begindate", FEB_START, "enddate", FEB_END, "isadjustperiod", false);
    }

    /**
     * Saves a leaf account of TABLE valid from 2000-01-01 to 2999-12-31, then applies extra
     * name/value pairs. The pairs are read two at a time, so `more` must have an even length with
     * a String at each even index; an odd length throws ArrayIndexOutOfBoundsException. For
     * example, account("1122", "accheck", true, "masterid", 500L) sets accheck, then masterid.
     */
    private static DynamicObject account(String number, Object... more) {
        DynamicObject a = save("bd_accountview", "number", number, "accounttable", TABLE, "isleaf", true,
                "startdate", Date.valueOf("2000-01-01"), "enddate", Date.valueOf("2999-12-31"));
        for (int i = 0; i < more.length; i += 2) {
            a.set((String) more[i], more[i + 1]);
        }
        // The second save stores the extra fields that were set after the first save.
        SaveServiceHelper.save(new DynamicObject[] {a});
        return a;
    }

    @Test
    void reciprocalAccountsMustEndTheirInitialization() throws Throwable {
        // 1122 is a reciprocal account (accheck true) whose init state is not ended and whose
        // end-init period JAN comes before FEB, so the checker must list it.
        DynamicObject receivable = account("1122", "accheck", true, "masterid", 500L);
        DynamicObject state = save("gl_reci_init_state", "org", ORG, "booktype", BOOK_TYPE,
                "account", receivable.getPkValue(), "isendinit", false, "endinitperiod", JAN);
        save("gl_reci_init_state", "org", ORG, "booktype", BOOK_TYPE, "account", account("2202", "accheck", true)
                .getPkValue(), "isendinit", false, "endinitperiod", ADJ); // its init ends after the period
        CheckResult refused = check(new AcInitializeStatusChecker(), FEB);
        assertFalse(refused.isSuccess());
        // The message lists only 1122, with each number followed by a newline; 2202 is left out
        // because its end-init period is ADJ.
        assertEquals("存在往来科目未完成初始化:\n1122\n", refused.getMessages().get(0));

        // Once 1122 is marked as ended, only 2202 remains unended, and it is not counted, so the
        // check passes.
        state.set("isendinit", true);
        SaveServiceHelper.save(new DynamicObject[] {state});
        assertTrue(check(new AcInitializeStatusChecker(), FEB).isSuccess());
    }

    @Test
    void profitAndLossAccountsMustBeCarriedToZero() throws Throwable {
        // The checker treats account type "4" as profit and loss and type "1" as not; each account
        // gets a type record of its own.
        DynamicObject pl = account("6001", "accounttype", save("bd_accounttype", "accounttype", "4").getPkValue());
        DynamicObject asset = account("1001", "accounttype", save("bd_accounttype", "accounttype", "1").getPkValue());
        // A zero P&L balance passes even though the asset account holds 100.
        DynamicObject plBalance = balance(pl, BigDecimal.ZERO);
        balance(asset, new BigDecimal("100")); // not a profit-and-loss account
        assertTrue(check(new PLAccountBalanceChecker(), FEB).isSuccess());

        // Only endlocal changes to -5 while debitlocal stays 0. A non-zero end balance refuses
        // even when it is negative.
        plBalance.set("endlocal", new BigDecimal("-5"));
        SaveServiceHelper.save(new DynamicObject[] {plBalance});
        CheckResult refused = check(new PLAccountBalanceChecker(), FEB);
        assertFalse(refused.isSuccess());
        assertEquals("损益类科目余额不为0", refused.getMessages().get(0));
    }

    /**
     * Saves a FEB balance in currency 1 for ORG, BOOK_TYPE and TABLE, with endperiod MAX_PERIOD so
     * that the row is still current at FEB. Both debitlocal and endlocal get the amount.
     */
    private static DynamicObject balance(DynamicObject account, BigDecimal endLocal) {
        return save("gl_balance", "org", ORG, "booktype", BOOK_TYPE, "accounttable", TABLE, "account", account.getPkValue(),
                "currency", 1L, "period", FEB, "endperiod", PeriodUtil.MAX_PERIOD, "debitlocal", endLocal,
                "endlocal", endLocal);
    }

    @Test
    void theLastAdjustmentPeriodWaitsForTheNewAccountTableVersion() throws Throwable {
        // Context for period ADJ with February's dates, which contain the reference's enable date
        // of 2024-02-15.
        CheckContext adjust = new CheckContext(ORG, String.valueOf(BOOK_TYPE), ADJ, FEB_START, FEB_END);
        save("bd_period", "id", ADJ, "isadjustperiod", true);
        DynamicObject ref = save("bd_accounttableref", "oldacttable", TABLE, "enabledate", Date.valueOf("2024-02-15"));
        // The reference is made its own master by setting masterid to its own id.
        ref.set("masterid", ref.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {ref});
        // check() builds a context for FEB with no dates, and FEB is not an adjustment period, so
        // the checker passes.
        assertTrue(check(new AccountTableRefCloseChecker(), FEB).isSuccess()); // not an adjustment period

        CheckResult refused = new AccountTableRefCloseChecker().execute(adjust);
        assertFalse(refused.isSuccess()); // no record of the org's switch
        assertEquals("当期存在科目表版本化未启用。", refused.getMessages().get(0));
        // A switch record for the org with status "B" still refuses; only status "C" turns the
        // result into a success that carries an informational message.
        DynamicObject record = save("bd_accttabref_record", "org", ORG, "accountref", ref.getPkValue(), "enablestatus", "B");
        assertFalse(new AccountTableRefCloseChecker().execute(adjust).isSuccess()); // not enabled yet
        record.set("enablestatus", "C");
        SaveServiceHelper.save(new DynamicObject[] {record});
        assertEquals("当期无需启用。", new AccountTableRefCloseChecker().execute(adjust).getMessages().get(0));
    }

    @Test
    void anAdjustmentPeriodFollowedByAnotherOneIsNotChecked() throws Throwable {
        save("bd_period", "id", ADJ, "isadjustperiod", true);
        save("bd_accounttableref", "oldacttable", TABLE, "enabledate", Date.valueOf("2024-02-15"));
        // The two adjustment periods, numbers 13 and 14 of the same type and year, are written
        // straight into t_bd_period, so ADJ is followed by another adjustment period.
        DBRoute fi = DBRoute.of("fi");
        String insert = "insert into t_bd_period (fid, ftypeid, fperiodyear, fperiodnumber, fisadjustperiod) values (?, 1, 2024, ?, '1')";
        DB.execute(fi, insert, new Object[] {ADJ, 13});
        DB.execute(fi, insert, new Object[] {ADJ + 1, 14});
        try {
            CheckContext adjust = new CheckContext(ORG, String.valueOf(BOOK_TYPE), ADJ, FEB_START, FEB_END);
            assertTrue(new AccountTableRefCloseChecker().execute(adjust).isSuccess());
        } finally {
            // The rows written with DB.execute are deleted in finally, so they stay out of later
            // tests even when the assertion fails.
            DB.execute(fi, "delete from t_bd_period where fid in (?, ?)", new Object[] {ADJ, ADJ + 1});
        }
    }

    @Test
    void aRelatedBusinessBookStillInThePeriodRefuses() throws Throwable {
        // Registers app "ap" with its book entity ap_book keyed by the field org, so the checker
        // can look up ap books.
        BookRegisterService.register(new BookRegisterInfo("ap", "ap_book", "org", null));
        // An ap book of org 2 with init ended whose current period is still FEB, meaning ap has
        // not closed the period being checked.
        DynamicObject apBook = save("ap_book", "org", 2L, "isendinit", true, "curperiod", FEB);
        // Links the GL book to the ap app through a b_entry row whose b_relatebook holds the ap
        // book's id.
        DynamicObject link = glBook.getDynamicObjectCollection("b_entry").addNew();
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
        app.set("number", "ap");
        link.set("b_app", app);
        link.getDynamicObjectCollection("b_relatebook").addNew().set("fbasedataid_id", apBook.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {glBook});

        CheckResult refused = check(new BizSystemCloseChecker(), FEB);
        assertFalse(refused.isSuccess());
        assertEquals("总账账簿关联ap当前期间未结账。", refused.getMessages().get(0));
        save("bd_period", "id", ADJ, "isadjustperiod", true);
        assertTrue(check(new BizSystemCloseChecker(), ADJ).isSuccess()); // adjustment periods are not checked
        // Moving ap's current period past FEB means ap has closed FEB, so the check passes.
        apBook.set("curperiod", FEB + 1);
        SaveServiceHelper.save(new DynamicObject[] {apBook});
        assertTrue(check(new BizSystemCloseChecker(), FEB).isSuccess());
    }
}
