package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.standin.DataStore;
import kd.bos.standin.FormHost;

/** Job 9: the scan home page opens the scan-and-OCR page on the chosen bookkeeping template's org and book type. */
class ScanHomePluginTest {
    @Test
    void templateOpensScanPage() {
        DataStore.reset();
        Rows.refs("gl_scanhome", "vouchertemplate", "gl_templatevoucher");
        Rows.save("gl_accountbook", "org", 1L, "bookstype", 7L);
        Rows.save("gl_templatevoucher", "id", 20L, "org", 1L, "bookstype", 7L);
        FormHost<ScanHomePlugin> h = FormHost.of(ScanHomePlugin.class, "gl_scanhome").control("vouchertemplate", new BasedataEdit());
        h.open();
        h.view().invokeOperation("next");
        assertEquals("[tip: 请选择记账模板。]", h.view().getShown().toString());
        h.model().setValue("vouchertemplate", 20L);
        h.view().invokeOperation("next");
        FormShowParameter p = h.view().getShownForms().get(0);
        assertEquals("gl_scanandocr", p.getFormId());
        assertEquals(Long.valueOf(1L), p.getCustomParam("orgId"));
        assertEquals(Long.valueOf(7L), p.getCustomParam("bookstype"));
    }
}
