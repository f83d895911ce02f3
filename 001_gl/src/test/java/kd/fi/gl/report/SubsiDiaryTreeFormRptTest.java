package kd.fi.gl.report;

import static kd.fi.gl.report.ReportData.*;
import static org.junit.jupiter.api.Assertions.*;

import kd.bos.standin.FormHost;
import org.junit.jupiter.api.Test;

/** Job 33: the assist-dimension subledger as the host opens it; a query without assist dimensions is refused. */
public class SubsiDiaryTreeFormRptTest {
    @Test
    void aQueryWithoutAssistDimensionsIsRefused() {
        book();
        FormHost<SubsiDiaryTreeFormRpt> h = open(SubsiDiaryTreeFormRpt.class, "gl_rpt_subsidiaryledger", null, "issupvir", false);
        assertFalse(view(h).search());
        assertTrue(String.valueOf(h.view().getShown()).endsWith("tip: 核算项目类型不能为空！]"), String.valueOf(h.view().getShown()));
    }
}
