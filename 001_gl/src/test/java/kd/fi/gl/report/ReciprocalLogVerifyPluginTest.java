package kd.fi.gl.report;

import static kd.fi.gl.report.ReportData.*;
import static org.junit.jupiter.api.Assertions.*;

import kd.bos.standin.FormHost;
import org.junit.jupiter.api.Test;

/** Job 26: the reciprocal write-off log query as the host opens it, its filter set up on the book; a query without a book type is refused. */
public class ReciprocalLogVerifyPluginTest {
    @Test
    void opensOnTheBookAndRefusesWithoutBookType() {
        book();
        FormHost<ReciprocalLogVerifyPlugin> h = open(ReciprocalLogVerifyPlugin.class, "gl_rpt_reciprocal_log", null, "issupvir", false);
        assertEquals(P3, h.model().getDataEntity().getLong("endperiod.id"));
        h.model().setValue("booktype", null);
        assertFalse(view(h).search());
        assertTrue(String.valueOf(h.view().getShown()).endsWith("tip: 请选择账簿类型]"), String.valueOf(h.view().getShown()));
    }
}
