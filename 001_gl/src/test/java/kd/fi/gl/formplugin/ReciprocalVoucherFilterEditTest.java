/*
 * Opens VoucherFilterEdit as a reciprocal scheme would, with a saved JSON condition, account table
 * 3, period type "5" and org 1. The grid then offers businessnum but not org.number, and it shows
 * the saved billno row. Its account and period lookups are narrowed by the table and the period
 * type. confirm returns the readable condition together with the JSON.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.FilterGrid;
import kd.bos.standin.FormHost;

/** Job 24: the voucher filter of a reciprocal scheme shows its saved condition, narrows its lookups to the scheme's org and tables, and hands the condition back. */
class ReciprocalVoucherFilterEditTest {
    @Test
    void schemeVoucherFilterRoundTrip() {
        Rows.reset();
        FormHost<VoucherFilterEdit> h = FormHost.of(VoucherFilterEdit.class, "gl_voucher_filter");
        h.parameter().setCustomParam("reciprocalschemefield", true);
        h.parameter().setCustomParam("voucherfilterjson", "{\"filterRow\":[{\"fieldName\":\"billno\",\"compareType\":\"110\",\"value\":[\"0001\"]}]}");
        h.parameter().setCustomParam("srcacctable", 3L);
        h.parameter().setCustomParam("periodtype", "5");
        h.parameter().setCustomParam("org", 1L);
        FilterGrid grid = new FilterGrid();
        // The filter grid must be registered under filtergridap before open, because the plugin
        // sets its fields and state there.
        h.control("filtergridap", grid).open();
        assertTrue(grid.getFilterFieldKeys().contains("businessnum"));
        assertFalse(grid.getFilterFieldKeys().contains("org.number"));
        assertEquals("billno", grid.getFilterGridState().getFilterCondition().getFilterRow().get(0).getFieldName());
        // Account lookups get exactly one filter as their first entry, taken from srcacctable.
        assertEquals("accounttable.id = 3", grid.beforeF7Select("account.number", "bd_accountview").getQfilters().get(0).toString());
        // Period lookups get exactly one filter, on the periodtype parameter, so the text "5"
        // shows as 5.
        assertEquals("[periodtype.id = 5]", grid.beforeF7Select("period.number", "bd_period").getQfilters().toString());

        h.click("confirm");
        Map<?, ?> back = (Map<?, ?>) h.view().getReturnData();
        // The saved row comes back as readable text, and the returned JSON still holds the value
        // 0001.
        assertEquals("billno = '0001'", back.get("voucherfilter"));
        assertTrue(back.get("voucherfilterjson").toString().contains("\"0001\""), back.toString());
    }
}
