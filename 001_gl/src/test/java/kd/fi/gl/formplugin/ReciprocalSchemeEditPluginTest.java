/*
 * Covers two gl_reciprocal_scheme plugins. The list plugin does not open without a licence and
 * shows a tip. The edit plugin, opened with the accounttable and org custom parameters, fills
 * useorg and opens gl_voucher_filter with the table as srcacctable. It takes the text and JSON the
 * filter dialog returns and saves the scheme only once a number is given.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.standin.DataStore;
import kd.bos.standin.FormHost;

/** Job 24: the scheme list stays behind its licence; a scheme takes its voucher filter from the filter dialog and needs a number to save. */
class ReciprocalSchemeEditPluginTest {
    @Test
    void schemeListRefusedWithoutLicence() {
        FormHost<ReciprocalSchemeListPlugin> list = FormHost.of(ReciprocalSchemeListPlugin.class, "gl_reciprocal_scheme");
        // open returns false, and the first message shown is the licence tip.
        assertFalse(list.open());
        assertTrue(list.view().getShown().get(0).startsWith("tip: 没有"), list.view().getShown().toString());
    }

    @Test
    void schemeWithVoucherFilterSaves() {
        Rows.reset();
        BillShowParameter sp = new BillShowParameter();
        sp.setFormId("gl_reciprocal_scheme");
        sp.setCustomParam("accounttable", "3");
        sp.setCustomParam("org", "1");
        // The parameters arrive as strings, "3" and "1", but the model holds 1L for useorg and the
        // filter form gets 3L.
        FormHost<ReciprocalSchemeEditPlugin> h = FormHost.of(new ReciprocalSchemeEditPlugin(), sp).control("account", new BasedataEdit());
        h.open();
        assertEquals(1L, h.model().getValue("useorg_id"));

        h.click("voucherfilter");
        FormShowParameter filter = h.view().getShownForms().get(0);
        assertEquals("gl_voucher_filter", filter.getFormId());
        assertEquals((Object) 3L, filter.getCustomParam("srcacctable"));
        Map<String, String> back = new HashMap<>();
        back.put("voucherfilter", "凭证字        等于 记");
        back.put("voucherfilterjson", "{\"filterRow\":[{\"FieldName\":\"vouchertype\"}]}");
        // Closing child form 0 with this map hands the filter result back to the edit plugin.
        h.closeChild(0, back);
        // The run of spaces in the returned text is narrowed to two spaces before the text is
        // stored.
        assertEquals("凭证字  等于 记", h.model().getValue("voucherfilter"));

        h.view().invokeOperation("save");
        assertEquals("tip: 请输入编码。", h.view().getShown().get(0));
        // A save without a number shows the tip and writes no scheme.
        assertTrue(DataStore.all("gl_reciprocal_scheme").isEmpty());
        h.model().setValue("number", "RS01");
        h.view().invokeOperation("save");
        // Once a number is set, the scheme is saved with the returned JSON unchanged.
        assertEquals(back.get("voucherfilterjson"), DataStore.all("gl_reciprocal_scheme").get(0).getString("voucherfilterjson"));
    }
}
