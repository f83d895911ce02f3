package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.FormHost;

/** Job 11: a voucher type saves, and once a voucher of its org uses it, multi-debit/credit is locked. */
class VoucherTypeEditTest {
    @Test
    void typeSavesAndLocksWhenUsed() {
        DataStore.reset();
        FormHost<VoucherTypeEdit> h = FormHost.of(VoucherTypeEdit.class, "gl_vouchertype");
        h.open();
        h.model().setValue("number", "JZ");
        h.model().setValue("useorg", 1L);
        assertTrue(h.view().invokeOperation("save").isSuccess());
        assertNull(h.view().isEnable("islimitmultdc"));
        Object typeId = h.model().getDataEntity().getPkValue();
        assertEquals("JZ", QueryServiceHelper.queryOne("gl_vouchertype", "number", null).getString("number"));

        Rows.save("gl_voucher", "org", 1L, "vouchertype", typeId);
        BillShowParameter sp = new BillShowParameter();
        sp.setFormId("gl_vouchertype");
        sp.setPkId(typeId);
        FormHost<VoucherTypeEdit> again = FormHost.of(new VoucherTypeEdit(), sp);
        again.open();
        assertEquals(Boolean.FALSE, again.view().isEnable("islimitmultdc"));
    }
}
