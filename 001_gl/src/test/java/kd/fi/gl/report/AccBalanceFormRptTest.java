/*
 * Seeds the book, opens the account balance report on its own period, moves the start period back
 * and searches with the balance query plug-in, checking each amount column. Clearing the orgs
 * afterwards must make the same search fail with a tip.
 */
package kd.fi.gl.report;

import static kd.fi.gl.report.ReportData.*;
import static org.junit.jupiter.api.Assertions.*;

import kd.bos.standin.FormHost;
import org.junit.jupiter.api.Test;

/** Job 30: the account balance report as the host opens and searches it. */
public class AccBalanceFormRptTest {
    @Test
    void opensOnTheBookAndShowsBalancesOrRefusesWithoutOrg() {
        book();
        FormHost<AccBalanceFormRpt> h = open(AccBalanceFormRpt.class, "gl_rpt_accountbalance", null, "issupvir", false, "orgs", Class.class);
        assertEquals(P3, h.model().getDataEntity().getLong("endperiod.id"));   // the book's current period
        h.model().setValue("startperiod", ref("bd_period", P2));
        view(h).setDataPlugin(new AccBalanceQueryRpt());
        assertTrue(view(h).search(), String.valueOf(h.view().getShown()));
        assertEquals("11,12,null", col(h, "account"));   // the accounts, then the total
        // Each column lists the two account rows and then the total row, so the total is their
        // sum: begin debit 130 + 0 = 130, end debit 135 + 0 = 135, end credit 0 + 80 = 80.
        assertEquals("130,0,130", col(h, "begindebitlocal"));
        assertEquals("135,0,135", col(h, "enddebitlocal"));
        assertEquals("0,80,80", col(h, "endcreditlocal"));
        h.model().setValue("orgs", null);
        assertFalse(view(h).search());
        assertEquals("[tip: 请选择核算组织。]", String.valueOf(h.view().getShown()));
    }
}
