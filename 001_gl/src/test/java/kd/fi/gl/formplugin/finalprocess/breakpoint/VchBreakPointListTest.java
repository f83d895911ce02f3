/*
 * Tests the voucher break-point list plug-in, which is opened with a JSON custom parameter of org,
 * book type and period entries. Each test seeds reference metadata and rows through Rows, hosts
 * VchBreakPointList in FormHost with the bookstype and period basedata controls, opens it, and
 * reads rows through listData. The first test checks that the period filter comes from the account
 * book's curperiod, not from the period passed in. The second checks that the modifier column
 * follows break-point adjustment rows saved after the list opened.
 */
package kd.fi.gl.formplugin.finalprocess.breakpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.standin.DataStore;
import kd.bos.standin.FormHost;
import kd.fi.gl.formplugin.Rows;

/** Job 6: opened from the break-point check, the list shows the checked book's vouchers of its current period. */
class VchBreakPointListTest {
    @Test
    void listsCheckedBookCurrentPeriod() {
        // DataStore.reset clears every saved row, so the ids and bill numbers below are the only
        // data the list can see.
        DataStore.reset();
        Rows.refs("gl_vouchernolist", "bookstype", "bd_accountbookstype", "period", "bd_period");
        Rows.save("bd_accountbookstype", "id", 7L);
        Rows.save("bd_period", "id", 202601L);
        Rows.save("bd_period", "id", 202602L);
        Rows.refs("gl_voucher", "period", "bd_period");
        // The book for org 1 and book type 7 has current period 202602, while the custom parameter
        // names 202601; the cached curPeriod of 202602 shows the book's period wins.
        Rows.save("gl_accountbook", "org", 1L, "bookstype", 7L, "curperiod", 202602L);
        Rows.save("gl_voucher", "billno", "0001", "org", 1L, "booktype", 7L, "period", Rows.ref("bd_period", 202601L));
        Rows.save("gl_voucher", "billno", "0002", "org", 1L, "booktype", 7L, "period", Rows.ref("bd_period", 202602L));
        // Trace of the filter: 0001 is dropped because its period is 202601, 0003 because its book
        // type is 8, so only 0002 remains.
        Rows.save("gl_voucher", "billno", "0003", "org", 1L, "booktype", 8L, "period", Rows.ref("bd_period", 202602L));
        ListShowParameter sp = new ListShowParameter();
        sp.setFormId("gl_vouchernolist");
        sp.setBillFormId("gl_voucher");
        sp.setCustomParam("orgBookTypePeriodList", "[{\"orgId\":1,\"booktypeId\":7,\"periodId\":202601,\"checked\":true}]");
        FormHost<VchBreakPointList> h = FormHost.of(new VchBreakPointList(), sp).controls(BasedataEdit.class, "bookstype", "period");
        h.open();
        assertEquals("202602", h.view().getPageCache().get("curPeriod"));
        assertEquals("[0002]", h.listData("id, billno", 0, 50).stream().map(r -> r.getString("billno")).collect(Collectors.toList()).toString());
    }

    /** The modifier column shows who adjusted a voucher's number since the list opened, with the number before. */
    @Test
    void modifierIsTheAdjusterSinceEntry() throws InterruptedException {
        Rows.reset();
        Rows.refs("gl_vouchernolist", "bookstype", "bd_accountbookstype", "period", "bd_period");
        Rows.refs("gl_voucher", "period", "bd_period", "modifier", "bos_user");
        Rows.save("bd_accountbookstype", "id", 7L);
        Rows.save("bd_period", "id", 202602L);
        Rows.save("bos_user", "id", 7L, "name", "Ann");
        Rows.save("bos_user", "id", 8L, "name", "Bob");
        Rows.save("gl_accountbook", "org", 1L, "bookstype", 7L, "curperiod", 202602L);
        Object v = Rows.save("gl_voucher", "billno", "0003", "org", 1L, "booktype", 7L, "period", Rows.ref("bd_period", 202602L),
                "modifier", Rows.ref("bos_user", 8L)).getPkValue();
        ListShowParameter sp = new ListShowParameter();
        sp.setFormId("gl_vouchernolist");
        sp.setBillFormId("gl_voucher");
        sp.setCustomParam("orgBookTypePeriodList", "[{\"orgId\":1,\"booktypeId\":7,\"periodId\":202602,\"checked\":true}]");
        FormHost<VchBreakPointList> h = FormHost.of(new VchBreakPointList(), sp).controls(BasedataEdit.class, "bookstype", "period");
        h.open();
        // The voucher was saved with Bob (user 8) as its modifier before the list opened, yet the
        // column is null, so the voucher's own modifier field is not what the column shows.
        assertEquals(null, h.listData("id, billno, modifier", 0, 50).get(0).get("modifier"));  // none adjusted since entry
        // The pause makes the adjustdate saved next fall strictly after the moment the list was
        // opened.
        Thread.sleep(5);
        Rows.save("gl_voucherbreakpoint", "voucherid", v, "voucherno", "0005", "isadjust", "1", "adjuster", 7L, "adjustdate", new java.util.Date());
        DynamicObject row = h.listData("id, billno, modifier", 0, 50).get(0);
        // The list is reread, not reopened: adjuster 7 resolves to Ann, and originvchno shows
        // 0005, the voucher number recorded in the break-point row.
        assertEquals("Ann 0005", row.getDynamicObject("modifier").getString("name") + " " + row.getString("originvchno"));
    }
}
