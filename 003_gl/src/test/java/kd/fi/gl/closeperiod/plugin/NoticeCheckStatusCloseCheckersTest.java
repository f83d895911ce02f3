/*
 * Tests that the intercompany (AC) and cash-flow (CF) notice checkers refuse while a notice of ORG
 * and BOOK_TYPE booked within FEB has checkstatus "0". setUp saves FEB with its begin and end
 * dates, which decide which booked dates fall in the period.
 */
package kd.fi.gl.closeperiod.plugin;

import static kd.fi.gl.closeperiod.plugin.BookStatusCloseCheckersTest.BOOK_TYPE;
import static kd.fi.gl.closeperiod.plugin.BookStatusCloseCheckersTest.FEB;
import static kd.fi.gl.closeperiod.plugin.BookStatusCloseCheckersTest.ORG;
import static kd.fi.gl.closeperiod.plugin.BookStatusCloseCheckersTest.check;
import static kd.fi.gl.closeperiod.plugin.BookStatusCloseCheckersTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;

import kd.bos.ext.fi.fcm.CheckResult;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 46: closing waits for the intercompany and cash-flow notices of the period to be checked. */
class NoticeCheckStatusCloseCheckersTest {

    @BeforeEach
    void setUp() {
        kd.bos.standin.DataStore.reset();
        save("bd_period", "id", FEB, "begindate", Date.valueOf("2024-02-01"), "enddate", Date.valueOf("2024-02-29"));
    }

    /**
     * Saves a notice with checkout "0" and the given status; bookedDate must be in the yyyy-mm-dd
     * form that Date.valueOf parses.
     */
    private static void notice(String entity, String bookedDate, String checkStatus) {
        save(entity, "org", ORG, "booktype", BOOK_TYPE, "checkout", "0", "checkstatus", checkStatus,
                "bookeddate", Date.valueOf(bookedDate));
    }

    @Test
    void anUncheckedAcNoticeOfThePeriodRefuses() throws Throwable {
        // A notice with status "1" inside FEB does not refuse.
        notice("gl_acnotice", "2024-02-10", "1");
        notice("gl_acnotice", "2024-03-01", "0"); // next period
        assertTrue(check(new AcNoticeCheckStatusCloseChecker(), FEB).isSuccess());

        // The period's last day counts: 2024-02-29 is inside FEB.
        notice("gl_acnotice", "2024-02-29", "0"); // the period's last day counts
        CheckResult refused = check(new AcNoticeCheckStatusCloseChecker(), FEB);
        assertFalse(refused.isSuccess());
        assertEquals("存在往来通知单未勾稽", refused.getMessages().get(0));
    }

    @Test
    void anUncheckedCfNoticeOfThePeriodRefuses() throws Throwable {
        // With no notices saved, the checker passes.
        assertTrue(check(new CfNoticeCheckStatusCloseChecker(), FEB).isSuccess());
        notice("gl_cfnotice", "2024-02-01", "0");
        CheckResult refused = check(new CfNoticeCheckStatusCloseChecker(), FEB);
        assertFalse(refused.isSuccess());
        assertEquals("存在现金流量通知单未勾稽", refused.getMessages().get(0));
    }
}
