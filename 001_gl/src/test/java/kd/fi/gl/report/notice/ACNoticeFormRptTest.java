/*
 * Opens the reciprocal notice report on seeded rows and checks its defaults and its sent list. One
 * org has one enabled book with base currency 9 and two notices booked today, N1 of type 1 and N2
 * of type 2. After open, the form's currency comes from the book and its start date is the first
 * of the month; a search through the sent-notice query plugin returns only N1.
 */
package kd.fi.gl.report.notice;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.mvc.report.ReportView;
import kd.bos.standin.DataStore;
import kd.bos.standin.FormHost;
import kd.fi.gl.formplugin.Rows;
import org.junit.jupiter.api.Test;

/** Job 29: the reciprocal notice report opens on the user's org, its currency and this month, and lists the org's sent notices. */
public class ACNoticeFormRptTest {
    @Test
    void opensOnTheOrgAndListsItsSentNoticesOfTheMonth() {
        DataStore.reset();
        Rows.save("bos_org", "id", 1L, "number", "O1", "name", "Org1");
        Rows.save("bd_currency", "id", 9L, "number", "CNY", "name", "CNY");
        Rows.save("gl_accountbook", "org", 1L, "bookstype", 2L, "basecurrency", 9L, "isbizunit", true, "enable", true);
        // Notice type 1 is the one the sent list returns; N2, type 2, is left out of it.
        Rows.save("gl_acnotice", "billno", "N1", "org", 1L, "noticetype", "1", "currency", 9L, "bookeddate", new Date(), "amount", BigDecimal.TEN, "checkout", "0", "checkstatus", "0");
        Rows.save("gl_acnotice", "billno", "N2", "org", 1L, "noticetype", "2", "currency", 9L, "bookeddate", new Date(), "amount", BigDecimal.ONE, "checkout", "0", "checkstatus", "0");
        // Links the report's org, currency and opposite org fields to their base data entities so
        // the form can load them by id.
        Rows.refs("gl_acnotice_rpt", "org", "bos_org", "currencyfield", "bd_currency", "oporg", "bos_org");
        FormHost<ACNoticeFormRpt> h = FormHost.of(ACNoticeFormRpt.class, "gl_acnotice_rpt");
        h.open();
        assertEquals(9L, h.model().getDataEntity().getLong("currencyfield.id"));   // the org's base currency
        // The start date is read in the system time zone, so its day of month is 1 whatever today
        // is.
        assertEquals(1, ((Date) h.model().getValue("startdate")).toInstant().atZone(java.time.ZoneId.systemDefault()).getDayOfMonth());
        ReportView v = (ReportView) h.view();
        v.setDataPlugin(new ACSendNoticeQueryRpt());
        assertTrue(v.search(), String.valueOf(h.view().getShown()));
        assertEquals(1, v.getReportList().getReportModel().getRowCount());   // the sent notice only
        assertEquals("N1", v.getReportList().getReportModel().getRowData(0).getString("billno"));
    }
}
