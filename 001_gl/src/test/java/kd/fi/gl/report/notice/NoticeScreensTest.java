/*
 * Checks two notice screens over the same seeded data: one org with base currency 9 and three
 * notices booked today, sent S1 of 10 and S2 of 7 and received R1 of 10. data() resets the store
 * and thread cache and seeds these rows into the entity given, so each test picks its notice
 * entity. list() places a ReportList under a control key with the query plugin that fills it. The
 * cash-flow test fills both lists and runs autocheck; the check-screen test fills them through
 * search and reads the totals.
 */
package kd.fi.gl.report.notice;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportList;
import kd.bos.standin.DataStore;
import kd.bos.standin.FormHost;
import kd.fi.gl.formplugin.Rows;
import org.junit.jupiter.api.Test;

/** Job 29: the cash-flow notice report and the notice check screen, each with its sent and received lists. */
public class NoticeScreensTest {
    private static void data(String entity) {
        DataStore.reset();
        kd.bos.cache.ThreadCache.clear();
        Rows.save("bos_org", "id", 1L, "number", "O1", "name", "Org1");
        Rows.save("bd_currency", "id", 9L, "number", "CNY", "name", "CNY");
        Rows.save("gl_accountbook", "org", 1L, "bookstype", 2L, "basecurrency", 9L, "isbizunit", true, "enable", true);
        notice(entity, "S1", "1", 10);
        notice(entity, "S2", "1", 7);
        notice(entity, "R1", "0", 10);
    }

    /**
     * Type 1 is a sent notice and 0 a received one; each row starts unchecked, with checkout and
     * checkstatus 0.
     */
    private static void notice(String entity, String no, String type, int amount) {
        Rows.save(entity, "billno", no, "org", 1L, "noticetype", type, "currency", 9L, "bookeddate", new Date(), "amount", BigDecimal.valueOf(amount),
                "checkout", "0", "checkstatus", "0");
    }

    private static ReportList list(FormHost<?> h, String key, AbstractReportListDataPlugin data) {
        ReportList list = new ReportList();
        h.control(key, list);
        // The plugin is set on the list's own model, so each list queries through its own plugin
        // rather than the view's.
        list.getListModel().setDataPlugin(data);
        return list;
    }

    @Test
    void cashFlowNoticeReportOpensOnTheOrgAndAutoChecksEqualNotices() {
        data("gl_cfnotice");
        Rows.refs("gl_cfnotice_rpt", "org", "bos_org", "currencyfield", "bd_currency", "oporg", "bos_org");
        FormHost<CFNoticeFormRpt> h = FormHost.of(CFNoticeFormRpt.class, "gl_cfnotice_rpt");
        h.open();
        assertEquals(9L, h.model().getDataEntity().getLong("currencyfield.id"));   // the org's base currency
        ReportView v = (ReportView) h.view();
        ReportList send = list(h, "send", new CFSendNoticeQueryRpt()), receive = list(h, "receive", new CFReveiveNoticeQueryRpt());
        assertTrue(v.search(), String.valueOf(v.getShown()));
        // Each list is then submitted with the view's query parameters to fill its own model.
        send.submitTask(v.getQueryParam(), null);
        receive.submitTask(v.getQueryParam(), null);
        assertEquals(2, send.getReportModel().getRowCount());
        // S1 and R1 pair on amount 10 and currency 9; S2 at 7 has no partner and stays unchecked.
        v.invokeOperation("autocheck");   // S1 and R1: same amount and currency
        assertEquals("[S1, R1]", kd.bos.servicehelper.QueryServiceHelper.query("gl_cfnotice", "billno", new kd.bos.orm.query.QFilter("checkstatus", "=", "1")
                .toArray()).stream().map(r -> r.getString("billno")).collect(java.util.stream.Collectors.toList()).toString());
    }

    @Test
    void checkScreenQueriesBothListsAndTotalsTheSelection() {
        data("gl_acnotice");
        Rows.refs("gl_acnotice_check", "org", "bos_org", "currencyfield", "bd_currency");
        FormHost<NoticeCheckFormRpt> h = FormHost.of(NoticeCheckFormRpt.class, "gl_acnotice_check");
        // Here both lists are placed before open, so the check screen finds them when it searches.
        ReportList send = list(h, "send", new ACSendNoticeQueryRpt());
        list(h, "receive", new ACReveiveNoticeQueryRpt());
        h.open();
        ReportView v = (ReportView) h.view();
        // With no org chosen the search refuses and shows a tip instead of querying.
        assertFalse(v.search());
        assertEquals("[tip: 请选择核算组织。]", String.valueOf(v.getShown()));
        h.model().setValue("org", Rows.ref("bos_org", 1L));
        h.model().setValue("currencyfield", Rows.ref("bd_currency", 9L));
        assertTrue(v.search(), String.valueOf(v.getShown()));
        // Sent total 10 + 7 = 17; received total is R1 alone, 10.
        assertEquals("17|10", h.model().getValue("sendalltotal") + "|" + h.model().getValue("receivealltotal"));
        h.plugin().selectRowsChange(new SelectRowsEvent(send, java.util.Arrays.asList(1), java.util.Collections.emptyList()));
        // compareTo ignores scale, so 7 and 7.00 both match the send total of the one selected
        // row.
        assertEquals(0, BigDecimal.valueOf(7).compareTo((BigDecimal) h.model().getValue("sendtotal")));
    }
}
