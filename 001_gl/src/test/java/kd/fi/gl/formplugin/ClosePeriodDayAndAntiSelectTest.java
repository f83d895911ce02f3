/*
 * Covers two closing-period forms. The company close-day form loads saved days into its grid and
 * clears a company chosen twice. It refuses a day above 31 and saves the edited rows back. The
 * anti-close period picker lets several rows be chosen only when the app is the ledger.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.form.field.BasedataEdit;
import kd.bos.list.BillList;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.FormHost;

/** Job 45: the company closing-day form and the anti-close period picker. */
class ClosePeriodDayAndAntiSelectTest {
    @Test
    void companyCloseDaysLoadAndAreSavedAsEdited() {
        Rows.reset();
        Rows.save("bos_org", "id", 1L, "number", "O1", "name", "Org1");
        Rows.save("bos_org", "id", 2L, "number", "O2", "name", "Org2");
        // Company 1 already closes on day 25, so the form must load it as the first grid row.
        Rows.save("gl_closebooktimedata", "company", Rows.ref("bos_org", 1L), "closeday", 25);
        Rows.refs("gl_closebooktime", "bookclosetime.company", "bos_org");
        FormHost<CompanyCloseTimePlugin> h = FormHost.of(CompanyCloseTimePlugin.class, "gl_closebooktime")
                .entry("bookclosetime", "company", "closetime").control("company", new BasedataEdit());
        h.open();
        assertEquals(1L, h.model().getEntryRowEntity("bookclosetime", 0).getLong("company.id"));
        // The new row is where duplicate and range checks are tried.
        int row = h.model().createNewEntryRow("bookclosetime");
        h.model().setValue("company", 1L, row);   // a company already on another row is cleared
        assertNull(h.model().getValue("company", row));
        h.model().setValue("company", 2L, row);
        // Day 32 is out of range, so the first save must refuse it with a message.
        h.model().setValue("closetime", 32, row);
        h.click("save_btn");
        assertTrue(String.valueOf(h.view().getShown()).contains("结账时间不能超过31"), String.valueOf(h.view().getShown()));
        h.model().setValue("closetime", 31, row);
        h.click("save_btn");
        // Rows are sorted by company: the loaded row keeps day 25 and the new row stores 31.
        assertEquals("1:25,2:31", QueryServiceHelper.query("gl_closebooktimedata", "company,closeday", null, "company").stream()
                .map(r -> r.getLong("company") + ":" + r.getInt("closeday")).collect(Collectors.joining(",")));
    }

    @Test
    void antiClosePickerListIsMultiSelectOnlyForTheLedger() {
        // The same form opens once for the ledger and once for the fixed-asset app.
        for (String app : new String[] {"gl", "fa"}) {
            FormHost<AntiClosePeriodSelectPlugin> h = FormHost.of(AntiClosePeriodSelectPlugin.class, "gl_reperiodclosepopup");
            h.control("billlistap", new BillList());
            h.parameter().setCustomParam("appid", app);
            h.open();
            // For "gl" the list's multi-select property is true; for "fa" it is never set, so it
            // reads null.
            assertEquals("gl".equals(app) ? Boolean.TRUE : null, h.view().getControl("billlistap").getProperties().get("ismul"));
        }
    }
}
