/*
 * Seeds one adjustment voucher on account 13 along with its rate-adjustment log. It then opens the
 * adjustment voucher report over periods P1 to P3 and searches with the adjustment query plug-in.
 * Finally it checks the adjusted account, its local amount after adjustment and the total read
 * back into the form.
 */
package kd.fi.gl.report;

import static kd.fi.gl.report.ReportData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.FormHost;
import kd.fi.gl.formplugin.Rows;
import org.junit.jupiter.api.Test;

/** Job 41 (its report): the adjustment voucher report shows the vouchers and their gain/loss totals. */
public class AdjustVoucherRptFormPluginTest {
    @Test
    void showsAdjustedAccountsAndTotals() {
        book();
        // Account 13 carries the ischangecurrency flag and is the account that both the voucher
        // entry and the log below point to.
        Rows.save("bd_accountview", "id", 13L, "masterid", 13L, "name", "USD cash", "dc", "1", "ischangecurrency", "1");
        // The voucher is saved once by the helper, and again after its entry is added, so the
        // entry is stored with it.
        DynamicObject v = Rows.save("gl_voucher", "billno", "A1", "org", ORG, "booktype", BOOKTYPE, "period", P2, "billstatus", "C", "sourcetype", "2");
        DynamicObject e = v.getDynamicObjectCollection("entries").addNew();
        e.set("account", 13L);
        e.set("assgrp", 0L);
        e.set("currency", 7L);
        e.set("localrate", new BigDecimal("7"));
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {v});
        // The log holds 100 foreign and 650 local; at the entry's local rate of 7 the amount after
        // adjustment is 100 × 7 = 700, and 700 − 650 = 50 is the expected total.
        Rows.save("gl_adjustratelog", "voucherid", v.getPkValue(), "account", 13L, "assgrp", 0L, "currency", 7L, "endfor", new BigDecimal("100"),
                "endlocal", new BigDecimal("650"));
        FormHost<AdjustVoucherRptFormPlugin> h = open(AdjustVoucherRptFormPlugin.class, "gl_rpt_adjustvoucher", null);
        h.model().setValue("org", ORG);
        h.model().setValue("booktype", BOOKTYPE);
        h.model().setValue("startperiod", ref("bd_period", P1));
        h.model().setValue("endperiod", ref("bd_period", P3));
        view(h).setDataPlugin(new AdjustVoucherQueryRpt());
        // Only these four columns are designed, so the list carries just the fields that the
        // assertions read.
        java.util.List<kd.bos.entity.report.AbstractReportColumn> cols = new java.util.ArrayList<>();
        for (String key : new String[] {"voucherid", "accountid", "assgrp", "afterlocal"}) {
            kd.bos.entity.report.ReportColumn c = new kd.bos.entity.report.ReportColumn();
            c.setFieldKey(key);
            cols.add(c);
        }
        view(h).getReportList().getListModel().setDesignColumns(cols);
        assertTrue(view(h).search(), String.valueOf(h.view().getShown()));
        assertEquals("13", col(h, "accountid"));
        assertEquals("700", col(h, "afterlocal"));
        assertEquals(0, new BigDecimal("50").compareTo((BigDecimal) h.model().getValue("total")));   // read back from the query's totals
    }
}
