package kd.fi.gl.report.closeperiod;

import static org.junit.jupiter.api.Assertions.*;

import kd.bos.entity.property.ComboProp;
import kd.bos.mvc.report.ReportView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.FormHost;
import kd.fi.gl.formplugin.Rows;
import org.junit.jupiter.api.Test;

/** Job 45 (its report): the close status report as the host opens and searches it. */
public class ClosePeriodFormRptTest {
    @Test
    void listsTheBooksOfThePeriodTypeOrRefusesWithoutIt() {
        DataStore.reset();
        Rows.save("bos_org", "id", 1L, "number", "O1", "name", "Org1");
        Rows.save("bd_periodtype", "id", 5L, "number", "PT", "name", "PT");
        Rows.save("bd_accountbookstype", "id", 2L, "number", "B1", "name", "Main");
        Rows.save("bd_period", "id", 202401L, "number", "2024-1", "name", "2024-1", "periodtype", 5L);
        Rows.save("gl_accountbook", "org", Rows.ref("bos_org", 1L), "bookstype", Rows.ref("bd_accountbookstype", 2L), "periodtype", Rows.ref("bd_periodtype", 5L),
                "curperiod", Rows.ref("bd_period", 202401L), "startperiod", Rows.ref("bd_period", 202401L), "isbizunit", true, "isendinit", true, "enable", true);
        Rows.refs("gl_rpt_closeperiod", "periodtype", "bd_periodtype", "periodedit", "bd_period");
        BusinessDataServiceHelper.newDynamicObject("gl_rpt_closeperiod").getDynamicObjectType().addProperty(new ComboProp("bookscombo"));
        Rows.save("bd_accountbookregister", "bizapp", "gl", "formid", "gl_accountbook", "booktypefieldid", "bookstype");
        FormHost<ClosePeriodFormRpt> h = FormHost.of(ClosePeriodFormRpt.class, "gl_rpt_closeperiod");
        h.parameter().setCustomParam("closePeriodApp", "gl");
        h.controls(kd.bos.form.field.BasedataEdit.class, "periodtype", "periodedit", "period").controls(kd.bos.form.field.MulBasedataEdit.class, "periodcloseorg").controls(kd.bos.form.field.ComboEdit.class, "bookscombo");
        h.open();
        assertEquals(202401L, h.model().getDataEntity().getLong("periodedit.id"));   // the book's current period, its org and book type chosen
        assertEquals("2", h.model().getValue("bookscombo"));
        ReportView v = (ReportView) h.view();
        v.setDataPlugin(new ClosePeriodQueryRpt());
        assertTrue(v.search(), String.valueOf(h.view().getShown()));
        assertEquals(1, v.getReportList().getReportModel().getRowCount());   // the org's book at its current period
        assertEquals(202401L, v.getReportList().getReportModel().getRowData(0).getLong("curperiod"));
        h.model().setValue("periodtype", null);
        assertFalse(v.search());
        assertTrue(String.valueOf(h.view().getShown()).endsWith("tip: 请选择期间类型。]"));
    }
}
