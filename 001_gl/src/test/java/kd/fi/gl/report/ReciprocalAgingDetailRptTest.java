package kd.fi.gl.report;

import static kd.fi.gl.report.ReportData.*;
import static org.junit.jupiter.api.Assertions.*;

import kd.bos.standin.FormHost;
import org.junit.jupiter.api.Test;

/** Job 27: the aging detail as the host opens it, its filter set up on the book; a query without its booking date is refused. */
public class ReciprocalAgingDetailRptTest {
    @Test
    void opensOnTheBookAndRefusesWithoutBookingDate() {
        book();
        FormHost<ReciprocalAgingDetailRpt> h = open(ReciprocalAgingDetailRpt.class, "gl_rpt_agingdetail", null, "issupvir", false);
        assertEquals(P3, h.model().getDataEntity().getLong("endperiod.id"));
        h.model().setValue("bookeddate", null);
        assertFalse(view(h).search());
        assertTrue(String.valueOf(h.view().getShown()).endsWith("tip: 请输入记账日期]"), String.valueOf(h.view().getShown()));
    }
}
