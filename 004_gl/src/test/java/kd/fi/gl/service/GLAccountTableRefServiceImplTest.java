/*
 * Checks GLAccountTableRefServiceImpl's check, enable and disable calls for moving org 1's book
 * from table 3 to table 4 and back, and its refusals. setUp saves the April period and the book on
 * table 3 with April as its current period. The tests then watch the book's accounttable_id and
 * the gl_book_version rows through DataStore: enable records a version holding the old table and
 * repoints the book, and disable reverses both.
 */
package kd.fi.gl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;
import kd.bos.ext.fi.accountref.AccountRef;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.fi.gl.exception.GLException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 37: an org switches account table; the account-table-ref service moves its books to a new version. */
class GLAccountTableRefServiceImplTest {

    private final GLAccountTableRefServiceImpl service = new GLAccountTableRefServiceImpl();
    /**
     * Kept so the tests can read the book's primary key and curperiod after the service has run.
     */
    private DynamicObject book;
    /**
     * The switch date, which falls inside the saved April period.
     */
    private Date april;

    @BeforeEach
    void setUp() throws Exception {
        DataStore.reset();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        april = f.parse("2024-04-10");
        DynamicObject period = Fixture.save("bd_period", "periodtype", 9L, "periodyear", 2024, "periodnumber", 4,
                "begindate", f.parse("2024-04-01"), "enddate", f.parse("2024-04-30"), "isadjustperiod", false);
        book = Fixture.save("gl_accountbook", "org", 1L, "bookstype", 2L, "accounttable", 3L, "periodtype", 9L,
                "curperiod", period.getPkValue(), "isbizunit", false);
    }

    @Test
    void enablingANewTableRecordsAVersionAndRepointsTheBook() {
        AccountTableRef ref = new AccountTableRef(3L, 4L, new AccountRef());
        // The message of a second enableCheck call is shown if the first one fails.
        assertTrue(service.enableCheck(1L, april, ref).isSuccess(), service.enableCheck(1L, april, ref).getMessage());
        service.enable(1L, april, ref);
        // The book is read back from DataStore to see what the service stored for it.
        assertEquals(4L, DataStore.get("gl_accountbook", book.getPkValue()).getLong("accounttable_id"));
        List<DynamicObject> versions = DataStore.all("gl_book_version");
        assertEquals(1, versions.size());
        assertEquals(3L, versions.get(0).getLong("oldaccttab"));
        service.disable(1L, april, ref);
        assertEquals(3L, DataStore.get("gl_accountbook", book.getPkValue()).getLong("accounttable_id"));
        // disable removes the version row rather than keeping it.
        assertTrue(DataStore.all("gl_book_version").isEmpty());
    }

    @Test
    void aSecondVersionInTheSamePeriodIsRefusedAndMissingArgumentsThrow() {
        // A version for org 7 already starts in the book's current period;
        // book.getLong("curperiod") gives that period's id.
        Fixture.save("gl_book_version", "org", 7L, "booktype", 2L, "enableperiod", book.getLong("curperiod"));
        Fixture.save("gl_accountbook", "org", 7L, "bookstype", 2L, "accounttable", 3L, "periodtype", 9L, "isbizunit", false);
        // Because org 7 already has a version in that period, a second switch there is refused by
        // the check result rather than thrown.
        assertFalse(service.enableCheck(7L, april, new AccountTableRef(3L, 4L, new AccountRef())).isSuccess());
        // A null date on enable and a null ref on disableCheck throw GLException instead of
        // returning a failed result.
        assertThrows(GLException.class, () -> service.enable(1L, null, new AccountTableRef(3L, 4L, new AccountRef())));
        assertThrows(GLException.class, () -> service.disableCheck(1L, april, null));
    }
}
