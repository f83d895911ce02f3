package kd.fi.gl.report;

import static kd.fi.gl.report.ReportData.*;
import static org.junit.jupiter.api.Assertions.*;

import kd.bos.standin.FormHost;
import org.junit.jupiter.api.Test;

/** Job 19: the cash-flow statement as the host opens it: without cash-flow items it offers no item level and a query is refused. */
public class CashFlowFormRptTest {
    @Test
    void withoutCashFlowItemsAQueryIsRefused() {
        book();
        FormHost<CashFlowFormRpt> h = open(CashFlowFormRpt.class, "gl_rpt_cashflow", null, "issupvir", false);
        assertNull(h.model().getValue("itemlevel"));   // no cash-flow items: no level to offer
        assertFalse(view(h).search());
        assertTrue(String.valueOf(h.view().getShown()).endsWith("tip: 请输入项目级次]"), String.valueOf(h.view().getShown()));
    }
}
