/*
 * Tests the four notice reports (reciprocal and cash-flow, sent and received) over six notices of
 * org 1, each dated on a different January 2024 day. Notice type "1" marks a sent notice and "0" a
 * received one. The check-status, checkout, peer-org and date values let the filter test pick out
 * each subset. Voucher V9 is linked to S1 and C1 so the voucher-number column can be checked.
 * param sets the org, currency and "every status" filters and then adds any extra pairs.
 */
package kd.fi.gl.report.notice;

import static kd.fi.gl.report.Rpt.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;

import kd.bos.cache.ThreadCache;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.standin.DataStore;
import kd.bos.standin.ReportHost;
import kd.fi.gl.exception.GLException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 29: the sent and received reciprocal (AC) and cash-flow (CF) notice reports of an org, with their vouchers. */
class NoticeQueryRptTest {

    @BeforeEach
    void setUp() {
        DataStore.reset();
        ThreadCache.clear();
        // A voucher with just a number, an org and one entry, saved only so its pk can be linked
        // to S1 and C1.
        Object vid = voucher(new Object[] {"billno", "V9", "org", ORG}, new Object[] {"account", 11L}).getPkValue();
        notice("gl_acnotice", "S1", "1", 4L, "0", "0", vid, 2);
        notice("gl_acnotice", "S2", "1", 5L, "1", "0", null, 3);
        notice("gl_acnotice", "S3", "1", 4L, "0", "1", null, 4);   // checked out
        notice("gl_acnotice", "R1", "0", 4L, "0", "0", null, 5);
        notice("gl_cfnotice", "C1", "1", 4L, "0", "0", vid, 6);
        notice("gl_cfnotice", "C2", "0", 4L, "0", "0", null, 7);
    }

    /**
     * Arguments in order: entity, bill number, notice type, peer org, check status, checkout flag,
     * voucher pk or null, and day of January. The amount is always 10.
     */
    private static void notice(String entity, String no, String type, long peer, String status, String checkout, Object voucher, int day) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        // clear() puts the booked date at midnight of that day, so a start date of the 3rd keeps
        // S2 and excludes S1 (day 2).
        c.set(2024, 0, day);
        save(entity, "billno", no, "org", ORG, "noticetype", type, "peerorg", peer, "currency", CNY, "checkstatus", status, "checkout", checkout,
                "voucher", voucher, "bookeddate", c.getTime(), "amount", BigDecimal.TEN);
    }

    private static ReportQueryParam param(Object... more) {
        ReportQueryParam p = ReportHost.param("org", ref("bos_org", ORG), "currencyfield", ref("bd_currency", CNY), "status", "2");   // 2: every check status
        // more must come in name/value pairs; an odd length would read past the array on more[i +
        // 1].
        for (int i = 0; i < more.length; i += 2) {
            p.getFilter().addFilterItem((String) more[i], more[i + 1]);
        }
        return p;
    }

    @Test
    void sentAndReceivedNoticesOfTheOrg() throws Throwable {
        // S3 is checked out and drops out by default. R1 is received (type "0"), so only S1 and S2
        // are listed.
        assertEquals("S1,S2", col(ReportHost.run(new ACSendNoticeQueryRpt(), param()), "billno"));
        assertEquals("V9,null", col(ReportHost.run(new ACSendNoticeQueryRpt(), param()), "voucherno"));
        assertEquals("R1", col(ReportHost.run(new ACReveiveNoticeQueryRpt(), param()), "billno"));
        assertEquals("C1", col(ReportHost.run(new CFSendNoticeQueryRpt(), param()), "billno"));
        assertEquals("C2", col(ReportHost.run(new CFReveiveNoticeQueryRpt(), param()), "billno"));
    }

    @Test
    void filtersNarrowTheNotices() throws Throwable {
        // includecheckout brings back the checked-out S3.
        assertEquals("S1,S2,S3", col(ReportHost.run(new ACSendNoticeQueryRpt(), param("includecheckout", true)), "billno"));
        // Only S2 has check status "1".
        assertEquals("S2", col(ReportHost.run(new ACSendNoticeQueryRpt(), param("status", "1")), "billno"));
        // S2's peer is org 5, so peer org 4 leaves only S1; S3 stays out as checked out.
        assertEquals("S1", col(ReportHost.run(new ACSendNoticeQueryRpt(), param("oporg", ref("bos_org", 4L))), "billno"));
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(2024, 0, 3);
        // S2 is the only remaining notice dated on or after 3 January; S3 is out as checked out.
        assertEquals("S2", col(ReportHost.run(new ACSendNoticeQueryRpt(), param("startdate", c.getTime())), "billno"));
        // the org and the currency are required
        assertThrows(GLException.class, () -> ReportHost.run(new ACSendNoticeQueryRpt(), ReportHost.param("currencyfield", ref("bd_currency", CNY))));
    }
}
