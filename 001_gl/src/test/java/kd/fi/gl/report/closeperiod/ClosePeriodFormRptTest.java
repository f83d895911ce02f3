/*
 * Drives the close-period report form through a form host over seeded rows: one org, one period
 * type, one book type, and one account book whose current and start period is 202401. The private
 * open helper resets the store and thread cache, seeds these rows, registers the book entity for
 * the gl app and opens the form, so each test starts from the same state. An optional extra
 * bd_period row gives the form a next period to close to. The first test searches the report and
 * checks the refusal without a period type; the second registers one close check, closes through
 * the toolbar and reads the book's current period after each attempt.
 */
package kd.fi.gl.report.closeperiod;

import static org.junit.jupiter.api.Assertions.*;

import kd.bos.cache.ThreadCache;
import kd.bos.entity.property.ComboProp;
import kd.bos.ext.fi.fcm.ClosePeriodCheckExecutor;
import kd.bos.ext.fi.fcm.mservice.CheckItemDetail;
import kd.bos.form.MessageBoxResult;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.mvc.report.ReportView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.FormHost;
import kd.fi.gl.closeperiod.plugin.InitializeStatusChecker;
import kd.fi.gl.formplugin.Rows;
import org.junit.jupiter.api.Test;

/** Job 45 (its report): the close status report as the host opens and searches it. */
public class ClosePeriodFormRptTest {
    @Test
    void listsTheBooksOfThePeriodTypeOrRefusesWithoutIt() {
        // With no extra period seeded, the form's period edit falls on the book's current period,
        // 202401.
        FormHost<ClosePeriodFormRpt> h = open();
        assertEquals(202401L, h.model().getDataEntity().getLong("periodedit.id"));   // the book's current period, its org and book type chosen
        assertEquals("2", h.model().getValue("bookscombo"));
        ReportView v = (ReportView) h.view();
        // The query plugin must be set before search, since search fills the report model through
        // it.
        v.setDataPlugin(new ClosePeriodQueryRpt());
        // The failure message is whatever the view showed, so a refused search reports its tip.
        assertTrue(v.search(), String.valueOf(h.view().getShown()));
        assertEquals(1, v.getReportList().getReportModel().getRowCount());   // the org's book at its current period
        assertEquals(202401L, v.getReportList().getReportModel().getRowData(0).getLong("curperiod"));
        // Clearing the period type makes the next search refuse and show a tip instead of
        // querying.
        h.model().setValue("periodtype", null);
        assertFalse(v.search());
        // Only the end of the shown text is compared, because the tip is the last item shown.
        assertTrue(String.valueOf(h.view().getShown()).endsWith("tip: 请选择期间类型。]"));
    }

    /** The report opened on org 1's book (book type 2) at 202401, with the periods put in before (bd_period 202401 and more). */
    private static FormHost<ClosePeriodFormRpt> open(Object... nextPeriod) {
        // Resetting the store and the thread cache keeps rows and cached lookups of an earlier
        // test out of this one.
        DataStore.reset();
        ThreadCache.clear();
        Rows.save("bos_org", "id", 1L, "number", "O1", "name", "Org1");
        Rows.save("bd_periodtype", "id", 5L, "number", "PT", "name", "PT");
        Rows.save("bd_accountbookstype", "id", 2L, "number", "B1", "name", "Main");
        Rows.save("bd_period", "id", 202401L, "number", "2024-1", "name", "2024-1", "periodtype", 5L, "periodyear", 2024, "periodnumber", 1, "isadjustperiod", false);
        // The varargs go whole to Rows.save as key-value pairs, so a caller gives a complete
        // bd_period row; an empty call adds none.
        if (nextPeriod.length > 0) Rows.save("bd_period", nextPeriod);
        Rows.save("gl_accountbook", "org", Rows.ref("bos_org", 1L), "bookstype", Rows.ref("bd_accountbookstype", 2L), "periodtype", Rows.ref("bd_periodtype", 5L),
                "curperiod", Rows.ref("bd_period", 202401L), "startperiod", Rows.ref("bd_period", 202401L), "isbizunit", true, "isendinit", true, "enable", true);
        // Links the report's period type and period fields to their base data entities so the form
        // can load them by id.
        Rows.refs("gl_rpt_closeperiod", "periodtype", "bd_periodtype", "periodedit", "bd_period");
        // Adds bookscombo to the report entity type as a combo property so the model can hold the
        // book type the form picks.
        BusinessDataServiceHelper.newDynamicObject("gl_rpt_closeperiod").getDynamicObjectType().addProperty(new ComboProp("bookscombo"));
        // Ties app gl to gl_accountbook and its bookstype field; the closePeriodApp parameter set
        // below names the same app.
        Rows.save("bd_accountbookregister", "bizapp", "gl", "formid", "gl_accountbook", "booktypefieldid", "bookstype");
        FormHost<ClosePeriodFormRpt> h = FormHost.of(ClosePeriodFormRpt.class, "gl_rpt_closeperiod");
        h.parameter().setCustomParam("closePeriodApp", "gl");
        // Each control key the form touches gets a control of the matching kind before open.
        h.controls(kd.bos.form.field.BasedataEdit.class, "periodtype", "periodedit", "period").controls(kd.bos.form.field.MulBasedataEdit.class, "periodcloseorg").controls(kd.bos.form.field.ComboEdit.class, "bookscombo");
        h.open();
        return h;
    }

    /** Job 45: closing runs the close task; a failing check refuses the book (its details shown), once it passes the book moves on. */
    @Test
    void closeRefusedByAFailingCheckThenClosesTheBookToTheNextPeriod() {
        // Clearing before and after leaves this test's single check as the only one registered,
        // and none behind it.
        ClosePeriodCheckExecutor.clear();
        ClosePeriodCheckExecutor.register(BizAppServiceHelp.getAppIdByAppNumber("gl"), new CheckItemDetail("init", "初始化检查", InitializeStatusChecker.class.getName()));
        // With 202402 seeded in the same period type after 202401, the form offers it as the
        // period to close to.
        FormHost<ClosePeriodFormRpt> h = open("id", 202402L, "number", "2024-2", "name", "2024-2", "periodtype", 5L, "periodyear", 2024, "periodnumber", 2, "isadjustperiod", false);
        assertEquals(202402L, h.model().getDataEntity().getLong("periodedit.id"));   // close to the next period
        ReportView v = (ReportView) h.view();
        v.setDataPlugin(new ClosePeriodQueryRpt());
        assertTrue(v.search());
        // No gl_endinit row exists yet, so the initialization check fails and the book stays at
        // 202401.
        close(h);   // no end-init record: the check fails
        assertEquals(202401L, QueryServiceHelper.queryOne("gl_accountbook", "curperiod", null).getLong("curperiod"));
        ReportList list = v.getReportList();
        // After the refusal the book row reads status c, followed by one detail row for the
        // failing check.
        assertEquals("c", list.getReportModel().getRowData(0).getString("status"));
        assertEquals("初始化检查", list.getReportModel().getRowData(1).getString("checkitem"));
        assertEquals("未完成初始化", list.getReportModel().getRowData(1).getString("message"));

        // An end-init record for org 1 and book type 2 lets the same check pass on the next close.
        Rows.save("gl_endinit", "org", 1L, "bookstype", 2L, "isendinit", true);
        close(h);
        assertEquals(202402L, QueryServiceHelper.queryOne("gl_accountbook", "curperiod", null).getLong("curperiod"));
        // Once the book closes, its detail row is gone and only the book row, status b, remains.
        assertEquals(1, list.getReportModel().getRowCount());
        assertEquals("b", list.getReportModel().getRowData(0).getString("status"));
        ClosePeriodCheckExecutor.clear();
    }

    /** Selects the book row (its org and book type shown as the host's base data columns hold them) and closes it, confirmed. */
    private static void close(FormHost<ClosePeriodFormRpt> h) {
        ReportList list = ((ReportView) h.view()).getReportList();
        // The row's org and book type are set as references, as the base data columns hold them,
        // so the close can find the book.
        list.getReportModel().getRowData(0).set("org", Rows.ref("bos_org", 1L));
        list.getReportModel().getRowData(0).set("bookstype", Rows.ref("bd_accountbookstype", 2L));
        list.selectRows(0);
        h.itemClick("toolbarap", "periodclose");
        // The close asks for confirmation, answered Yes here.
        h.answer(MessageBoxResult.Yes);
    }
}
