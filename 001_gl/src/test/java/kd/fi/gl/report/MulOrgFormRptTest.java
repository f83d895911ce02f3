package kd.fi.gl.report;

import static kd.fi.gl.report.ReportData.*;
import static org.junit.jupiter.api.Assertions.*;

import kd.bos.standin.FormHost;
import org.junit.jupiter.api.Test;

/** Job 52: the multi-org report base as the host opens it, its filter set up on the book; a query without an org is refused. */
public class MulOrgFormRptTest {
    @Test
    void opensOnTheBookAndRefusesWithoutOrg() {
        book();
        FormHost<MulOrgFormRpt> h = open(MulOrgFormRpt.class, "gl_rpt_accountbalance", null, "issupvir", false, "orgs", Class.class);
        assertEquals(P3, h.model().getDataEntity().getLong("endperiod.id"));
        h.model().setValue("orgs", null);
        assertFalse(view(h).search());
        assertTrue(String.valueOf(h.view().getShown()).endsWith("tip: 请选择核算组织。]"), String.valueOf(h.view().getShown()));
    }
}
