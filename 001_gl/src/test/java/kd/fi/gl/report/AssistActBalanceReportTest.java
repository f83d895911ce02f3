package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.*;

import kd.bos.standin.DataStore;
import kd.bos.standin.FormHost;
import kd.fi.gl.formplugin.Rows;
import org.junit.jupiter.api.Test;

/** Job 35: the assist balance (debit/credit columns) report shows the text input only for a custom assist dimension. */
public class AssistActBalanceReportTest {
    @Test
    void showsTextInputOnlyForCustomDimensions() {
        DataStore.reset();
        Rows.save("bd_asstacttype", "id", 1L, "number", "A1", "valuetype", "1");
        Rows.save("bd_asstacttype", "id", 2L, "number", "A2", "valuetype", "3");
        Rows.refs("gl_rpt_assistactbalance", "entryentity.fieldname", "bd_asstacttype");
        FormHost<AssistActBalanceReport> h = FormHost.of(AssistActBalanceReport.class, "gl_rpt_assistactbalance");
        h.entry("entryentity", "fieldname", "textinput");
        h.open();
        assertFalse(h.view().isVisible("textinput"));   // no dimension chosen yet
        h.model().createNewEntryRow("entryentity");
        h.model().setValue("fieldname", 1L, 0);
        assertFalse(h.view().isVisible("textinput"));
        h.model().setValue("fieldname", 2L, 0);
        assertTrue(h.view().isVisible("textinput"));
    }
}
