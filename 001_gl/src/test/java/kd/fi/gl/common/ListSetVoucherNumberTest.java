/*
 * Checks the ending-process scheme list. Scheme PL01 has vouchers linked in periods 2024002 and
 * 2024003, and scheme PL02 has a voucher only in 2024002. The book's current period is 2024003.
 * Only PL01 should show a number, V-0002, and clicking that number should open voucher V-0002.
 */
package kd.fi.gl.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.BillList;
import kd.bos.standin.FormHost;
import kd.fi.gl.formplugin.Rows;

/** Job 43: an ending-process scheme list shows the number of each scheme's voucher in its book's current period and opens it. */
class ListSetVoucherNumberTest {
    @Test
    void listShowsAndOpensCurrentPeriodVoucher() {
        Rows.reset();
        Rows.refs("gl_transplprogram", "org", "bos_org", "book", "bd_accountbookstype");
        Rows.save("bos_org", "id", 1L);
        Rows.save("bd_accountbookstype", "id", 7L);
        Rows.save("bd_accounttable", "id", 3L);
        // The account book for org 1 and book type 7 has current period 2024003, which decides
        // which linked voucher counts.
        Rows.save("gl_accountbook", "org", 1L, "bookstype", 7L, "accounttable", 3L, "curperiod", 2024003L);
        DynamicObject withVoucher = scheme("PL01"), without = scheme("PL02");
        DynamicObject old = Rows.save("gl_voucher", "org", 1L, "period", 2024002L, "billno", "V-0001");
        DynamicObject cur = Rows.save("gl_voucher", "org", 1L, "period", 2024003L, "billno", "V-0002");
        // PL01 gets one relation row for each voucher, each carrying that voucher's own period.
        for (DynamicObject v : new DynamicObject[] {old, cur})
            Rows.save("gl_voucherrelation", "srcentity", withVoucher.getPkValue(), "targentity", v.getPkValue(), "period", v.get("period"));
        // PL02 is linked only in an earlier period, so it is expected to show no voucher number.
        Rows.save("gl_voucherrelation", "srcentity", without.getPkValue(), "targentity", old.getPkValue(), "period", 2024002L);

        FormHost<ListSetVoucherNumber> h = FormHost.of(ListSetVoucherNumber.class, "gl_transplprogram");
        h.open();
        DynamicObjectCollection rows = h.listData("id, billno", 0, 50);
        for (DynamicObject row : rows) {
            // PL01 must show the current-period voucher, not the older V-0001. Any other scheme
            // must show null.
            if ("PL01".equals(row.getString("billno"))) assertEquals("V-0002", row.getString("vouchernumber"));
            else assertNull(row.get("vouchernumber"));
        }

        BillList list = h.view().getControl("billlistap");
        // Selects PL01 before the click, because the plugin opens the voucher for the selected
        // row.
        list.getSelectedRows().add(new ListSelectedRow(withVoucher.getPkValue()));
        HyperLinkClickArgs click = new HyperLinkClickArgs(new HyperLinkClickEvent(list, "vouchernumber", 0));
        h.plugin().billListHyperLinkClick(click);
        BillShowParameter voucher = (BillShowParameter) h.view().getShownForms().get(0);
        assertEquals("gl_voucher", voucher.getFormId());
        // The opened bill must be the current-period voucher.
        assertEquals(cur.getPkValue(), voucher.getPkId());
    }

    private static DynamicObject scheme(String billno) {
        return Rows.save("gl_transplprogram", "org", Rows.ref("bos_org", 1L), "book", Rows.ref("bd_accountbookstype", 7L), "billno", billno);
    }
}
