package kd.fi.gl.report;

import static kd.fi.gl.report.ReportData.*;
import static org.junit.jupiter.api.Assertions.*;

import kd.bos.standin.FormHost;
import org.junit.jupiter.api.Test;

/** Job 25: the reciprocal account query as the host opens it, its filter set up on the book; a query without a book type is refused. */
public class ReciprocalAcctVerifyPluginTest {
    @Test
    void opensOnTheBookAndRefusesWithoutBookType() {
        book();
        FormHost<ReciprocalAcctVerifyPlugin> h = open(ReciprocalAcctVerifyPlugin.class, "gl_reciprocal_acct_report", null, "issupvir", false);
        assertEquals(P3, h.model().getDataEntity().getLong("endperiod.id"));
        h.model().setValue("booktype", null);
        assertFalse(view(h).search());
        assertTrue(String.valueOf(h.view().getShown()).endsWith("tip: 请选择账簿类型]"), String.valueOf(h.view().getShown()));
    }
}
