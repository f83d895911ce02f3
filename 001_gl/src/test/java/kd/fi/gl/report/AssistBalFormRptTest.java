package kd.fi.gl.report;

import static kd.fi.gl.report.ReportData.*;
import static org.junit.jupiter.api.Assertions.*;

import kd.bos.standin.FormHost;
import kd.fi.gl.report.assistbalance.AssistBalQueryRpt;
import org.junit.jupiter.api.Test;

/** Job 34: the assist balance report as the host opens and searches it. */
public class AssistBalFormRptTest {
    @Test
    void searchesTheBookOrRefusesWithoutPeriod() {
        book();
        FormHost<AssistBalFormRpt> h = open(AssistBalFormRpt.class, "gl_rpt_assistbalance", null, "issupvir", false);
        view(h).setDataPlugin(new AssistBalQueryRpt());
        assertTrue(view(h).search(), String.valueOf(h.view().getShown()));
        h.model().setValue("startperiod", null);
        assertFalse(view(h).search());
        assertEquals("[tip: 请选择开始期间。]", String.valueOf(h.view().getShown()));
    }
}
