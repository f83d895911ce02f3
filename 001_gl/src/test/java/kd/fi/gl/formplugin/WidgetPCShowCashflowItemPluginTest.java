/*
 * Clicks the cash-flow item widget's label and checks that the form it shows is a tree list whose
 * bill form is gl_cashflowitem.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.standin.FormHost;

/** Job 16: the home-page widget opens the cash-flow item tree list. */
class WidgetPCShowCashflowItemPluginTest {
    @Test
    void widgetOpensCashFlowItems() {
        FormHost<WidgetPCShowCashflowItemPlugin> h = FormHost.of(WidgetPCShowCashflowItemPlugin.class, "gl_widgetcashflowitem");
        h.open();
        // The label click, not opening the widget, is what shows the list.
        h.click("labelap");
        ListShowParameter p = (ListShowParameter) h.view().getShownForms().get(0);
        assertEquals("bos_treelist", p.getFormId());
        assertEquals("gl_cashflowitem", p.getBillFormId());
    }
}
