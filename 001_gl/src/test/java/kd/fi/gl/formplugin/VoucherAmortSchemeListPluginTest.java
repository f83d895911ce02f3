/*
 * Stores two in-progress schemes for org 1 and type 7, one average style and one custom style,
 * both starting in period 2024003, which is also the book's current period. A voucher in that
 * period is linked only to the first through gl_voucherrelation. The list plugin then adds a
 * current-period amount column and a voucher number column to each row, and the test reads them
 * through listData.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.FormHost;

/** Job 42: the amortisation scheme list shows each scheme's amount for the book's current period and its voucher there. */
class VoucherAmortSchemeListPluginTest {
    @Test
    void listShowsCurrentPeriodAmountAndVoucherNumber() {
        Rows.reset();
        Rows.refs("gl_voucheramortacheme", "org", "bos_org", "accountbooks", "bd_accountbookstype", "startperiod", "bd_period",
                "custompolicies.cperiod", "bd_period");
        Rows.save("bos_org", "id", 1L);
        Rows.save("bd_accountbookstype", "id", 7L);
        Rows.save("bd_period", "id", 2024003L);
        Rows.save("gl_accountbook", "org", 1L, "bookstype", 7L, "accounttable", 3L, "curperiod", 2024003L);
        DynamicObject average = scheme("1", "VA01");
        average.set("periodamortamount", new BigDecimal("100"));
        DynamicObject custom = scheme("4", "VA02");
        // The rate sits on a target account row, while the amount sits on the custom policy row
        // for the period.
        custom.getDynamicObjectCollection("targetaccounts").addNew().set("rate", new BigDecimal("2"));
        DynamicObject row = custom.getDynamicObjectCollection("custompolicies").addNew();
        row.set("cperiod", Rows.ref("bd_period", 2024003L));
        row.set("camount", new BigDecimal("30"));
        SaveServiceHelper.save(new DynamicObject[] {average, custom});
        // The voucher is in the book's current period and is linked only to the average scheme, so
        // only VA01 is expected to get a voucher number.
        DynamicObject voucher = Rows.save("gl_voucher", "org", 1L, "booktype", 7L, "period", 2024003L, "billno", "V-0007");
        Rows.save("gl_voucherrelation", "srcentity", average.getPkValue(), "targentity", voucher.getPkValue(), "period", 2024003L);

        FormHost<VoucherAmortSchemeListPlugin> h = FormHost.of(VoucherAmortSchemeListPlugin.class, "gl_voucheramortacheme");
        h.open();
        DynamicObjectCollection rows = h.listData("id, billno", 0, 50);
        assertEquals(2, rows.size());
        // The list order is not fixed, so rows are told apart by bill number.
        DynamicObject first = rows.get(0).getString("billno").equals("VA01") ? rows.get(0) : rows.get(1);
        DynamicObject second = first == rows.get(0) ? rows.get(1) : rows.get(0);
        // The average scheme shows its stored periodamortamount of 100 unchanged.
        assertEquals(0, new BigDecimal("100").compareTo(first.getBigDecimal("curamortamount")));
        assertEquals("V-0007", first.getString("vouchernumber"));
        assertEquals(0, new BigDecimal("60").compareTo(second.getBigDecimal("curamortamount")));   // custom: 30 at rate 2
        assertNull(second.get("vouchernumber"));
    }

    /**
     * Builds the scheme in memory without saving it; status 2 and planperiod 6 are set on both, so
     * only style and bill number tell the two apart.
     */
    private static DynamicObject scheme(String amortStyle, String billno) {
        DynamicObject s = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("gl_voucheramortacheme");
        s.set("org", Rows.ref("bos_org", 1L));
        s.set("accountbooks", Rows.ref("bd_accountbookstype", 7L));
        s.set("startperiod", Rows.ref("bd_period", 2024003L));
        s.set("billno", billno);
        s.set("status", "2");
        s.set("amortstyle", amortStyle);
        s.set("planperiod", 6);
        return s;
    }
}
