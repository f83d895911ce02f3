/*
 * Opens the check-items list from the close-period form and fills the check-item pop-up. The
 * button must open the check-item list scoped to the ledger app. The pop-up copies each text part
 * passed as a custom parameter into the label of the same name.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.standin.FormHost;
import kd.fi.gl.formplugin.fcc.CheckBillItemsPlugin;

/** Job 46: the check-item button opens the app's check items; the pop-up shows the check's text parts. */
class CheckItemFormsTest {
    @Test
    void checkItemListAndPopup() {
        FormHost<CheckBillItemsPlugin> h = FormHost.of(CheckBillItemsPlugin.class, "gl_closeperiod");
        h.open();
        h.click("checkbillitems");
        // The first shown form is the list opened by the button.
        ListShowParameter shown = (ListShowParameter) h.view().getShownForms().get(0);
        assertEquals("pcmp_checkitem", shown.getBillFormId());
        // The list is narrowed by app number "gl" through a custom parameter.
        assertEquals("gl", shown.getCustomParam("bizappid.number"));

        FormHost<CheckitempopupPlugin> pop = FormHost.of(CheckitempopupPlugin.class, "gl_checkitempopup");
        // Labels are registered before opening, so the plugin can set their text during load.
        pop.controls(Label.class, "part1", "part2", "part3", "part4", "part5");
        pop.parameter().setCustomParam("part5", "凭证断号");
        pop.open();
        assertEquals("凭证断号", ((Label) pop.view().getControl("part5")).getText());
        // The bottom panel is shown once the text parts are filled.
        assertEquals(Boolean.TRUE, pop.view().isVisible("botflex"));
    }
}
