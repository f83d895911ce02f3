package kd.fi.gl.formplugin.cashflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.standin.FormHost;

/** Job 16: the cash-flow item import with common dimensions opens with its import-mode choices locked. */
class CashFlowComAssistImportPluginTest {
    @Test
    void importModeIsLocked() {
        FormHost<CashFlowComAssistImportPlugin> h = FormHost.of(CashFlowComAssistImportPlugin.class, "gl_cashflowitem_import");
        h.open();
        assertEquals("false false", h.view().isEnable("radiofield1") + " " + h.view().isEnable("radiofield2"));
    }
}
