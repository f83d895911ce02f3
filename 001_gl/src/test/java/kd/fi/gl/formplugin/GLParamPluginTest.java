/*
 * Checks that turning the business-voucher switch on fills in its start date and shows it. Turning
 * the switch off waits for a confirmation: Cancel puts the switch back on, and Yes keeps it off
 * and hides the date.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.standin.FormHost;

/** Job 21: the business-voucher switch of the GL parameters stamps its start and asks before it is turned off. */
class GLParamPluginTest {
    @Test
    void bizVoucherSwitchStampsItsStartAndAsksBeforeTurningOff() {
        Rows.reset();
        FormHost<GLParamPlugin> h = FormHost.of(GLParamPlugin.class, "gl_param");
        // The flag is set on the data entity before open, so the form starts with the switch off
        // and the date hidden.
        h.model().getDataEntity().set("isbizvoucher", false);
        h.open();
        assertEquals(Boolean.FALSE, h.view().isVisible("bizvoucherdate"));
        h.model().setValue("isbizvoucher", true);
        assertNotNull(h.model().getValue("bizvoucherdate"));
        assertEquals(Boolean.TRUE, h.view().isVisible("bizvoucherdate"));

        h.model().setValue("isbizvoucher", false);
        assertEquals("confirm: 禁用操作会导致历史数据不可查看，是否继续禁用？", h.view().getShown().get(0));
        h.answer(MessageBoxResult.Cancel);
        assertEquals(Boolean.TRUE, h.model().getValue("isbizvoucher"));
        // The switch is turned off again because Cancel put it back on, and this second prompt is
        // answered Yes.
        h.model().setValue("isbizvoucher", false);
        h.answer(MessageBoxResult.Yes);
        assertEquals(Boolean.FALSE, h.model().getValue("isbizvoucher"));
        assertEquals(Boolean.FALSE, h.view().isVisible("bizvoucherdate"));
    }
}
