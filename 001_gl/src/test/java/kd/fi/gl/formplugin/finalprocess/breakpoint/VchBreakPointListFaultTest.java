package kd.fi.gl.formplugin.finalprocess.breakpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.standin.FormHost;
import kd.fi.gl.formplugin.Rows;

class VchBreakPointListFaultTest {
    /** Clearing the book type puts the previous book type back, and leaves the period alone. */
    @Test
    void clearedBookTypeIsRestored() {
        Rows.reset();
        Rows.refs("gl_vouchernolist", "bookstype", "bd_accountbookstype", "period", "bd_period");
        Rows.save("bd_accountbookstype", "id", 7L);
        Rows.save("bd_period", "id", 202602L);
        Rows.save("gl_accountbook", "org", 1L, "bookstype", 7L, "curperiod", 202602L);
        ListShowParameter sp = new ListShowParameter();
        sp.setFormId("gl_vouchernolist");
        sp.setBillFormId("gl_voucher");
        sp.setCustomParam("orgBookTypePeriodList", "[{\"orgId\":1,\"booktypeId\":7,\"periodId\":202602,\"checked\":true}]");
        FormHost<VchBreakPointList> h = FormHost.of(new VchBreakPointList(), sp).controls(BasedataEdit.class, "bookstype", "period");
        h.open();
        h.model().setValue("bookstype", null);
        assertEquals(7L, h.model().getDataEntity().getDynamicObject("bookstype").getPkValue());
        assertEquals(202602L, h.model().getDataEntity().getDynamicObject("period").getPkValue());
    }
}
