package kd.fi.gl.report;

import static kd.fi.gl.report.ReportData.*;
import static org.junit.jupiter.api.Assertions.*;

import kd.bos.standin.FormHost;
import org.junit.jupiter.api.Test;

/** Job 27: the aging schedule as the host opens it. */
public class AgingScheduleReportPluginTest {
    @Test
    void opensOnTheBookAndRefusesWithoutBookType() {
        book();
        FormHost<AgingScheduleReportPlugin> h = open(AgingScheduleReportPlugin.class, "gl_rpt_agingschedule", null, "issupvir", false, "orgs", Class.class);
        assertEquals(4, h.model().getDataEntity().getDynamicObjectCollection("agingentity").size());   // the default age groups
        assertEquals("1 - 30", h.model().getDataEntity().getDynamicObjectCollection("agingentity").get(0).getString("overdueage"));
        h.model().setValue("booktype", null);
        assertFalse(view(h).search());
        assertEquals("[tip: 请选择账簿类型。]", String.valueOf(h.view().getShown()));
    }
}
