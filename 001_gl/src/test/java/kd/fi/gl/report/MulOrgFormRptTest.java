package kd.fi.gl.report;

import static kd.fi.gl.report.ReportData.*;
import static org.junit.jupiter.api.Assertions.*;

import kd.bos.standin.FormHost;
import org.junit.jupiter.api.Test;

/** Job 52: the multi-org report base as the host opens it, its filter set up on the book and its search run; a query without an org is refused. */
public class MulOrgFormRptTest {
    @Test
    void opensOnTheBookSearchesOrRefusesWithoutOrg() {
        book();
        FormHost<MulOrgFormRpt> h = open(MulOrgFormRpt.class, "gl_rpt_accountbalance", null, "issupvir", false, "orgs", Class.class);
        assertEquals(P3, h.model().getDataEntity().getLong("endperiod.id"));
        view(h).setDataPlugin(new AccBalanceQueryRpt());
        h.model().setValue("currency", "basecurrency");
        assertTrue(view(h).search(), String.valueOf(h.view().getShown()));
        assertEquals("11,12,null", col(h, "account"));   // the book's balances of the current period, then the total
        assertEquals("135,0,135", col(h, "enddebitlocal"));
        h.model().setValue("orgs", null);
        assertFalse(view(h).search());
        assertTrue(String.valueOf(h.view().getShown()).endsWith("tip: 请选择核算组织。]"), String.valueOf(h.view().getShown()));
    }
}
