/*
 * Checks the reciprocal notice list and the reconciliation plan's edit and list forms. Notices N1
 * and N2 point at the first entries of vouchers V1 and V2, and a relation log pairs V1's entry
 * with V2's. The list should therefore show each notice's own voucher number and its peer's, while
 * N3 has no entry and shows neither. The plan test stores plan P1 for items 301 and 302. It then
 * tries to save a second plan on item 301, first with no opposite item and then with one.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.FormHost;
import org.junit.jupiter.api.Test;

/** Job 29: the reciprocal notice list with its vouchers and its checked peers' vouchers, and the reconciliation plans' screens. */
public class NoticeAndPlanScreensTest {
    @Test
    void noticeListShowsItsVoucherAndTheCheckedPeersVoucher() {
        Rows.reset();
        Rows.refs("gl_voucher", "vouchertype", "bd_vouchertype");
        Rows.save("bd_vouchertype", "id", 5L, "number", "JZ", "name", "记");
        DynamicObject v1 = voucher("V1"), v2 = voucher("V2");
        // Each voucher has one entry, and its id exists only after the helper's save.
        long e1 = (Long) v1.getDynamicObjectCollection("entries").get(0).getPkValue(), e2 = (Long) v2.getDynamicObjectCollection("entries").get(0).getPkValue();
        Rows.save("gl_acnotice", "billno", "N1", "org", 1L, "voucher", v1.getPkValue(), "voucherentry", e1, "checkstatus", "1", "bookeddate", new java.util.Date());
        Rows.save("gl_acnotice", "billno", "N2", "org", 2L, "voucher", v2.getPkValue(), "voucherentry", e2, "checkstatus", "1", "bookeddate", new java.util.Date());
        // N3 points at entry 0 and has a different check status, and the list shows null for both
        // of its numbers.
        Rows.save("gl_acnotice", "billno", "N3", "org", 2L, "voucher", v2.getPkValue(), "voucherentry", 0L, "checkstatus", "0", "bookeddate", new java.util.Date());
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("gl_acnotice_relation");
        // logentry holds one side's voucher and entry and oplogentry the other side's. The
        // expected rows show the pairing from both notices, so N2 sees V1 as its peer.
        log.getDynamicObjectCollection("logentry").addNew().set("vchentryid", e1);
        log.getDynamicObjectCollection("logentry").get(0).set("voucherid", v1.getPkValue());
        log.getDynamicObjectCollection("oplogentry").addNew().set("opvchentryid", e2);
        log.getDynamicObjectCollection("oplogentry").get(0).set("opvoucherid", v2.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {log});
        FormHost<ACNoticeList> h = FormHost.of(ACNoticeList.class, "gl_acnotice");
        h.open();
        // voucherbillno and peervoucherno come back on the rows even though only id and billno are
        // selected.
        DynamicObjectCollection rows = h.listData("id, billno", 0, 50);
        // Each voucher number is the voucher type's name followed by the billno, so V1 shows as
        // 记V1.
        assertEquals("[N1|记V1|记V2, N2|记V2|记V1, N3|null|null]", rows.stream().map(r -> r.getString("billno") + "|" + r.get("voucherbillno") + "|"
                + r.get("peervoucherno")).collect(Collectors.toList()).toString());
    }

    private static DynamicObject voucher(String no) {
        // The entry is added after the first save and the voucher is saved again, so both the
        // voucher and its entry have ids.
        DynamicObject v = Rows.save("gl_voucher", "billno", no, "vouchertype", Rows.ref("bd_vouchertype", 5L));
        v.getDynamicObjectCollection("entries").addNew().set("debitlocal", BigDecimal.ONE);
        SaveServiceHelper.save(new DynamicObject[] {v});
        return v;
    }

    @Test
    void cashFlowPlanNeedsBothSidesAndItsOwnItems() {
        Rows.reset();
        Rows.refs("gl_reconciliation_plan", "entryentity.cashflow", "gl_cashflowitem", "entryentity.oppositecashflow", "gl_cashflowitem");
        for (long id = 301L; id <= 302L; id++) {
            DynamicObject item = Rows.save("gl_cashflowitem", "id", id, "number", "0" + id, "enable", "1");
            item.getDynamicObjectCollection("assistentry");   // no assist dimensions
            SaveServiceHelper.save(new DynamicObject[] {item});
        }
        DynamicObject other = plan("P1", 301L, 302L);
        SaveServiceHelper.save(new DynamicObject[] {other});
        // P2 uses item 301 on its own side and leaves the opposite item empty. masterid 99 is set
        // before the form opens.
        DynamicObject plan = plan("P2", 301L, 0L);
        plan.set("masterid", 99L);
        FormHost<ReconciliationPlanEdit> h = FormHost.of(ReconciliationPlanEdit.class, "gl_reconciliation_plan").data(plan);
        h.controls(BasedataEdit.class, "accountdimensionbk", "accountdimensiondk", "accountdimensionbx", "accountdimensiondx", "course", "oppositecourse")
                .controls(MulComboEdit.class, "accesstype", "accesstypes").controls(ComboEdit.class, "currency");
        h.open();
        // On open the currency combo holds C_对账本位币 and its text field holds the matching label.
        assertEquals("C_对账本位币|对账本位币", h.model().getValue("currency") + "|" + h.model().getValue("currencytext"));
        // The first save fails because the opposite item is empty. The second, with 302 filled in,
        // fails because P1 already uses 301 on its own side. Both errors appear in that order.
        h.view().invokeOperation("save");
        h.model().setValue("oppositecashflow", Rows.ref("gl_cashflowitem", 302L), 0);
        h.view().invokeOperation("save");
        assertEquals("[error: 对账设置分录的本方现金流量项目与对方现金流量项目应该两方同时存在，否则无法满足对账，保存失败, error: 同一本方现金流量项目不允许重复保存于不同方案]",
                String.valueOf(h.view().getShown()));
        FormHost<ReconciliationPlanList> list = FormHost.of(ReconciliationPlanList.class, "gl_reconciliation_plan");
        list.open();
        // Only P1 is listed, since neither save of P2 went through.
        assertEquals(1, list.listData("id, name", 0, 50).size());   // the saved plan
    }

    private static DynamicObject plan(String name, long cashflow, long opposite) {
        DynamicObject p = BusinessDataServiceHelper.newDynamicObject("gl_reconciliation_plan");
        p.set("name", name);
        p.set("combofield", "B");
        DynamicObject e = p.getDynamicObjectCollection("entryentity").addNew();
        e.set("cashflow", Rows.ref("gl_cashflowitem", cashflow));
        e.set("oppositecashflow", opposite == 0L ? null : Rows.ref("gl_cashflowitem", opposite));
        // accesstypes is a multi-select value written as a comma-wrapped list, here holding only
        // 1.
        e.set("accesstypes", ",1,");
        return p;
    }
}
