package kd.fi.gl.voucher.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.standin.FormHost;
import kd.fi.gl.formplugin.Rows;
import kd.fi.gl.formplugin.voucher.VoucherEdit;

/** The voucher's "show bill images" operation on a voucher made from two source bills, of which only the first has an image. */
class VoucherImageViewFaultTest {
    @Test
    void showsTheImagesOfEverySourceBill() {
        Rows.reset();
        Rows.save("ai_daptracker", "voucherid", 900L, "billtype", "ap_finapbill", "sourcebillid", 71L);
        Rows.save("ai_daptracker", "voucherid", 900L, "billtype", "ap_finapbill", "sourcebillid", 72L);
        Rows.save("task_billimagemap", "billid", 71L, "imagenumber", "IMG-71");
        FormHost<VoucherEdit> h = FormHost.of(VoucherEdit.class, "gl_voucher").control("itemtabap", new kd.bos.form.container.Tab());
        h.model().getDataEntity().set("id", 900L);
        h.model().getDataEntity().set("ispost", false);
        h.plugin().afterDoOperation(new AfterDoOperationEventArgs(h.view(), "voucherimage", null));
        assertEquals("[url: ]", String.valueOf(h.view().getShown()));   // the first bill's image opens (the stand-in's image service gives "")
    }
}
