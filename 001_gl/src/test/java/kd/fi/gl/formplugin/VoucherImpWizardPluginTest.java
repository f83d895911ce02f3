/*
 * Drives the voucher import wizard through a FormHost. It opens the form, clicks the next and back
 * buttons, and sets the bill and model types. It then reads which step panels and entity pickers
 * are visible.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.standin.FormHost;

/** Job 10: the import wizard walks its steps and offers the layout entity for a layout or a printed other bill. */
class VoucherImpWizardPluginTest {
    @Test
    void stepsForwardAndBack() {
        FormHost<VoucherImpWizardPlugin> h = FormHost.of(VoucherImpWizardPlugin.class, "gl_voucherimpwizard");
        h.open();
        h.click("btnnext1");
        // After the first next, step 1 is hidden and step 2 shown. modeltype already holds
        // DynamicFormModel before the test sets anything.
        assertEquals("false true DynamicFormModel", h.view().isVisible("step1") + " " + h.view().isVisible("step2") + " " + h.model().getValue("modeltype"));
        h.model().setValue("billtype", "other");
        h.model().setValue("modeltype", "PrintModel");
        h.click("btnnext2");
        assertEquals("false true false true", h.view().isVisible("step2") + " " + h.view().isVisible("step3") + " " + h.view().isVisible("parententity") + " " + h.view().isVisible("layoutentity"));
        // Going back to step 2 lets the next click redo the choice with billtype bill, which shows
        // the parent entity instead.
        h.click("btnlast3");
        h.model().setValue("billtype", "bill");
        h.click("btnnext2");
        assertEquals("true false", h.view().isVisible("parententity") + " " + h.view().isVisible("layoutentity"));
    }
}
