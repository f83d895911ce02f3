/*
 * Checks voucher type editing and listing. One test saves a type, makes a voucher of the same org
 * refer to it, reopens the saved record and expects multi-debit/credit to be locked. The other
 * seeds types and a control information row. It then clicks the list's control-information item
 * with no selection, with one row and with another, and checks which form each click opens.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.FormHost;

/** Job 11: a voucher type saves, and once a voucher of its org uses it, multi-debit/credit is locked. */
class VoucherTypeEditTest {
    @Test
    void typeSavesAndLocksWhenUsed() {
        // Clears stored data so that the single-row queryOne below finds only this type.
        DataStore.reset();
        FormHost<VoucherTypeEdit> h = FormHost.of(VoucherTypeEdit.class, "gl_vouchertype");
        h.open();
        h.model().setValue("number", "JZ");
        h.model().setValue("useorg", 1L);
        assertTrue(h.view().invokeOperation("save").isSuccess());
        // On a new, unused type, isEnable reports null, because nothing has set the flag's enable
        // state yet.
        assertNull(h.view().isEnable("islimitmultdc"));
        Object typeId = h.model().getDataEntity().getPkValue();
        assertEquals("JZ", QueryServiceHelper.queryOne("gl_vouchertype", "number", null).getString("number"));

        // A voucher of org 1 now uses the saved type. Reopening the type by its pk through a
        // BillShowParameter is what lets the plugin see this.
        Rows.save("gl_voucher", "org", 1L, "vouchertype", typeId);
        BillShowParameter sp = new BillShowParameter();
        sp.setFormId("gl_vouchertype");
        sp.setPkId(typeId);
        FormHost<VoucherTypeEdit> again = FormHost.of(new VoucherTypeEdit(), sp);
        again.open();
        assertEquals(Boolean.FALSE, again.view().isEnable("islimitmultdc"));
    }

    @Test
    void listOpensTheOrgsOwnControlInformationElseABlankOne() {
        Rows.reset();
        Rows.save("gl_vouchertype", "id", 9L, "masterid", 9L, "number", "JZ", "name", "Journal");
        Rows.save("gl_vouchertype", "id", 10L, "masterid", 10L, "number", "SK", "name", "Receipt");
        Rows.save("gl_controlinformation", "id", 30L, "orgid", 1L, "vouchertype", 9L);
        FormHost<VoucherTypeList> h = FormHost.of(VoucherTypeList.class, "gl_vouchertype");
        h.open();
        // The list reads the current org from the page cache under orgid, as a string.
        h.view().getPageCache().put("orgid", "1");
        h.itemClick("toolbarap", "controlinformation");
        // With nothing selected, the item only shows a tip and opens no form.
        assertEquals("[tip: 请选择需要查看控制信息的数据。]", h.view().getShown().toString());
        ListSelectedRowCollection rows = ((ListView) h.view()).getSelectedRows();
        rows.add(new ListSelectedRow(9L));
        h.itemClick("toolbarap", "controlinformation");
        rows.clear();
        rows.add(new ListSelectedRow(10L));
        h.itemClick("toolbarap", "controlinformation");
        BillShowParameter own = (BillShowParameter) h.view().getShownForms().get(0);
        FormShowParameter blank = h.view().getShownForms().get(1);
        // Type 9 has control information row 30 for org 1, so it opens as a bill with that pk and
        // a caption built from the type's number and name. Type 10 has none, so a blank
        // gl_controlinformation form receives the type id and an empty debitmustrecord array.
        assertEquals("30 控制信息 — JZ Journal", own.getPkId() + " " + own.getCaption());
        assertEquals("gl_controlinformation 10 0", blank.getFormId() + " " + blank.getCustomParam("vouchertype") + " " + ((Object[]) blank.getCustomParam("debitmustrecord")).length);
    }
}
