/*
 * Tests the reciprocal data-check report with check type 3. It compares each reciprocal row's
 * local and foreign amounts with the debits of its voucher entry. Rows and entries are written
 * straight into the gl tables, with the fixed ids cleared first so that reruns start from the same
 * rows.
 */
package kd.fi.gl.report;

import static kd.fi.gl.report.Rpt.col;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import kd.bos.cache.ThreadCache;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.standin.DataStore;
import kd.bos.standin.ReportHost;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 51: the reciprocal data-check report lists the reciprocal rows the chosen check finds. */
class ReciprocalDataCheckQueryRptTest {
    private static final DBRoute GL = DBRoute.of("gl");

    @BeforeEach
    void setUp() {
        DataStore.reset();
        ThreadCache.clear();
        // Deleting first keeps the inserts from colliding with rows left by an earlier run under
        // the same ids.
        DB.execute(GL, "delete from t_gl_acccurrent where fid in (801, 802, 803)");
        DB.execute(GL, "delete from t_gl_voucherentry where fentryid in (901, 902, 903)");
        DB.execute(GL, "insert into t_gl_voucherentry (fentryid, fid, flocaldebit, foriginaldebit) values (901, 90, 100, 100), (902, 90, 50, 50), (903, 91, 70, 70)");
        // 801 matches its entry; 802 and 803 do not (803 in another book)
        DB.execute(GL, "insert into t_gl_acccurrent (fid, forgid, fbooktypeid, facctableid, fvchentryid, famount, famountfor) values"
                + " (801, 1, 2, 3, 901, 100, 100), (802, 1, 2, 3, 902, 40, 50), (803, 4, 2, 3, 903, 70, 60)");
    }

    @Test
    void amountCheckFindsRowsDifferingFromTheirEntryInTheBook() throws Throwable {
        // With org, book type and table given, only 802 is found: 40 local against its entry's 50.
        // 801 matches its entry, and 803 belongs to org 4.
        assertEquals("802", col(ReportHost.run(new ReciprocalDataCheckQueryRpt(), ReportHost.param("checktype", "3", "org", 1L, "booktype", 2L, "accounttable", 3L)), "id"));
        // Without an org filter, 803 is found as well, its foreign 60 against 70.
        assertEquals("802,803", col(ReportHost.run(new ReciprocalDataCheckQueryRpt(), ReportHost.param("checktype", "3")), "id"));
        // no check type, or an org without its book type, is refused
        assertThrows(KDBizException.class, () -> ReportHost.run(new ReciprocalDataCheckQueryRpt(), ReportHost.param()));
        assertThrows(KDBizException.class, () -> ReportHost.run(new ReciprocalDataCheckQueryRpt(), ReportHost.param("checktype", "3", "org", 1L)));
    }
}
