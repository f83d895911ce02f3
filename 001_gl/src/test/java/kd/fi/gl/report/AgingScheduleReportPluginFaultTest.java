/*
 * Types undue days into the aging schedule's rows and checks how the edited row and its neighbours
 * relabel their negative day ranges.
 */
package kd.fi.gl.report;

import static kd.fi.gl.report.ReportData.*;
import static org.junit.jupiter.api.Assertions.*;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.standin.FormHost;
import org.junit.jupiter.api.Test;

/** The aging schedule's undue age labels after a day is typed in: the same form as its default rows ("0 - -29", "-30 - -59" ...). */
public class AgingScheduleReportPluginFaultTest {
    @Test
    void editedUndueDaysKeepTheDefaultLabelForm() {
        book();
        FormHost<AgingScheduleReportPlugin> h = open(AgingScheduleReportPlugin.class, "gl_rpt_agingschedule", null, "issupvir", false, "orgs", Class.class);
        DynamicObjectCollection rows = h.model().getDataEntity().getDynamicObjectCollection("agingentity");
        h.model().setEntryCurrentRowIndex("agingentity", 1);
        // Setting 45 on row 1 ends row 1's range at -44 and starts row 2 at -45, while row 0 keeps
        // 0 - -29.
        h.model().setValue("undueday", 45, 1);
        assertEquals("0 - -29|-30 - -44|-45 - -89", rows.get(0).getString("undueage") + "|" + rows.get(1).getString("undueage") + "|" + rows.get(2).getString("undueage"));
        h.model().setEntryCurrentRowIndex("agingentity", 0);
        // Setting 20 on row 0 ends row 0 at -19 and starts row 1 at -20; row 1's upper end, -44,
        // stays from the previous edit.
        h.model().setValue("undueday", 20, 0);
        assertEquals("0 - -19|-20 - -44", rows.get(0).getString("undueage") + "|" + rows.get(1).getString("undueage"));
    }
}
