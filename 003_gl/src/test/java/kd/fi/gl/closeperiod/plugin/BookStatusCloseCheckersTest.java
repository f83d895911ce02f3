/*
 * Tests the checkers that read the book's own state: account table, initialization, cash-flow
 * initialization, start period and opened periods. The class also provides the fixtures that the
 * other close-period tests import. save builds a new record of any entity from name/value pairs,
 * book saves a gl_accountbook pinned to ORG and BOOK_TYPE, and check runs a checker for a period
 * with no dates. The store and the thread cache are cleared both before and after every test.
 */
package kd.fi.gl.closeperiod.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.DataStore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 46: the close-period checks that read the book's own state (account table, init, start and open periods). */
class BookStatusCloseCheckersTest {

    /**
     * ORG and BOOK_TYPE identify the book in every context that check() builds; JAN is the period
     * before FEB throughout these tests.
     */
    static final long ORG = 1L;
    static final long BOOK_TYPE = 7L;
    static final long JAN = 120240001L;
    static final long FEB = 120240002L;

    @BeforeEach
    @AfterEach
    void clearStore() {
        // Running this both before and after each test leaves the store empty for the other test
        // classes that share these helpers.
        DataStore.reset();
        ThreadCache.clear(); // the opened periods are kept per thread
    }

    /**
     * Builds a new object each call and reads the pairs two at a time, so nameValues needs an even
     * length with a String at each even index. The saved object is returned so that tests can
     * change it and save it again.
     */
    static DynamicObject save(String entity, Object... nameValues) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < nameValues.length; i += 2) {
            o.set((String) nameValues[i], nameValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    /**
     * The book is saved once with the given fields, then org and bookstype are set and it is saved
     * again. Those two values always override any in nameValues.
     */
    static DynamicObject book(Object... nameValues) {
        DynamicObject book = save("gl_accountbook", nameValues);
        book.set("org", ORG);
        book.set("bookstype", BOOK_TYPE);
        SaveServiceHelper.save(new DynamicObject[] {book});
        return book;
    }

    static CheckResult check(IClosePeriodCheckPlugin checker, long periodId) throws Throwable {
        // The context has null begin and end dates; the tests that need dates build their own
        // CheckContext.
        return checker.execute(new CheckContext(ORG, String.valueOf(BOOK_TYPE), periodId, null, null));
    }

    @Test
    void accountTableMustBeEnabled() throws Throwable {
        // An account table with enable "1" passes; the same table with enable "0" refuses.
        DynamicObject table = save("bd_accounttable", "enable", "1");
        DynamicObject book = book("accounttable", table);
        assertTrue(check(new AccountTableExistsChecker(), FEB).isSuccess());

        table.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[] {table});
        CheckResult refused = check(new AccountTableExistsChecker(), FEB);
        assertFalse(refused.isSuccess());
        // The refusal points to the bd_accounttable view, with a serialized filter whose text
        // contains the book's id.
        assertEquals("bd_accounttable", refused.getOnlineViewId());
        QFilter shown = QFilter.fromSerializedString(refused.getOnlineQueryParams());
        assertTrue(shown.toString().contains(String.valueOf(book.getPkValue())), shown.toString());
    }

    @Test
    void aMissingBookIsAnErrorNotARefusal() {
        // With no gl_accountbook saved, both checkers throw KDBizException instead of returning a
        // failed result.
        assertThrows(KDBizException.class, () -> check(new AccountTableExistsChecker(), FEB));
        assertThrows(KDBizException.class, () -> check(new InitializeCashFlowCloseChecker(), FEB));
    }

    @Test
    void initializationMustBeEnded() throws Throwable {
        // With no gl_endinit row the check fails, just as it does with isendinit false.
        assertFalse(check(new InitializeStatusChecker(), FEB).isSuccess()); // no record: not ended
        DynamicObject endInit = save("gl_endinit", "org", ORG, "bookstype", BOOK_TYPE, "isendinit", false);
        assertEquals("未完成初始化", check(new InitializeStatusChecker(), FEB).getMessages().get(0));
        endInit.set("isendinit", true);
        SaveServiceHelper.save(new DynamicObject[] {endInit});
        assertTrue(check(new InitializeStatusChecker(), FEB).isSuccess());
    }

    @Test
    void cashFlowInitMustEndOnceItsStartPeriodIsReached() throws Throwable {
        // The book's cash-flow start period is a bd_period record with id FEB. JAN, before that
        // start, passes, while FEB refuses until isendinitcashflow is true.
        DynamicObject book = book("cashinitperiod", save("bd_period", "id", FEB), "isendinitcashflow", false);
        assertTrue(check(new InitializeCashFlowCloseChecker(), JAN).isSuccess()); // starts later
        CheckResult refused = check(new InitializeCashFlowCloseChecker(), FEB);
        assertFalse(refused.isSuccess());
        assertEquals("现金流量需执行结束初始化", refused.getMessages().get(0));

        book.set("isendinitcashflow", true);
        SaveServiceHelper.save(new DynamicObject[] {book});
        assertTrue(check(new InitializeCashFlowCloseChecker(), FEB).isSuccess());
    }

    @Test
    void theBookNeedsAStartPeriod() throws Throwable {
        // A start period of 0 counts as no start period.
        DynamicObject book = book("startperiod", 0L);
        assertFalse(check(new StartPeriodExistsChecker(), FEB).isSuccess());
        book.set("startperiod", JAN);
        SaveServiceHelper.save(new DynamicObject[] {book});
        assertTrue(check(new StartPeriodExistsChecker(), FEB).isSuccess());
    }

    @Test
    void theLatestOpenedPeriodMustNotBeEarlierThanTheClosingOne() throws Throwable {
        // the opened periods are kept for the rest of the request: each case uses a book type of its own
        save("gl_openedperiod", "org", ORG, "booktype", BOOK_TYPE, "period", JAN);
        CheckResult refused = check(new PeriodCheckoutChecker(), FEB);
        assertFalse(refused.isSuccess());
        assertEquals("gl_openedperiod", refused.getOnlineViewId());

        // Book type 8 has JAN and FEB open, so its latest opened period equals the closing one and
        // passes; type 9 has none open and also passes.
        save("gl_openedperiod", "org", ORG, "booktype", 8L, "period", JAN);
        save("gl_openedperiod", "org", ORG, "booktype", 8L, "period", FEB);
        CheckContext latestIsOpen = new CheckContext(ORG, "8", FEB, null, null);
        assertTrue(new PeriodCheckoutChecker().execute(latestIsOpen).isSuccess());
        assertTrue(new PeriodCheckoutChecker().execute(new CheckContext(ORG, "9", FEB, null, null)).isSuccess()); // none open
    }
}
