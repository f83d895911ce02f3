package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.standin.FormHost;

/** Job 13: the convert rule list stays behind its licence check, which refuses on the stand-in. */
class VoucherConvertRuleListTest {
    @Test
    void listRefusesWithoutLicence() {
        FormHost<VoucherConvertRuleList> h = FormHost.of(VoucherConvertRuleList.class, "gl_voucher_rulecondition");
        assertFalse(h.open());
        assertTrue(h.view().getShown().get(0).startsWith("tip: 没有财务+供应链+制造分组中总账应用许可"), h.view().getShown().toString());
    }
}
