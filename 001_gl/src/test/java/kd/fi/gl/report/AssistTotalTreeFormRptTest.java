package kd.fi.gl.report;

import static kd.fi.gl.report.ReportData.*;
import static org.junit.jupiter.api.Assertions.*;

import kd.bos.standin.FormHost;
import org.junit.jupiter.api.Test;

/** Job 36: the assist dimension summary as the host opens it; a query without assist dimensions is refused. */
public class AssistTotalTreeFormRptTest {
    @Test
    void aQueryWithoutAssistDimensionsIsRefused() {
        book();
        FormHost<AssistTotalTreeFormRpt> h = open(AssistTotalTreeFormRpt.class, "gl_assisttotal", null, "issupvir", false);
        assertFalse(view(h).search());
        assertTrue(String.valueOf(h.view().getShown()).endsWith("tip: 请输入核算维度！]"), String.valueOf(h.view().getShown()));
    }
}
