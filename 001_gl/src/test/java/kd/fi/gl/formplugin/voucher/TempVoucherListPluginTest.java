/*
 * Tests that TempVoucherListPlugin's reinit tool bar item calls TempVoucherService.reInit once and
 * refresh does not, by counting the calls recorded in CallLog.
 */
package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.standin.CallLog;
import kd.bos.standin.FormHost;

/** Job 2: the temporary voucher list re-initialises the staged-voucher index from its tool bar. */
class TempVoucherListPluginTest {
    @Test
    void reinitAsksTheIndexOnce() {
        // The log is cleared so only calls made by this test are counted.
        CallLog.clear();
        FormHost<TempVoucherListPlugin> h = FormHost.of(TempVoucherListPlugin.class, "gl_voucher");
        h.open();
        h.itemClick("toolbarap", "refresh");
        h.itemClick("toolbarap", "reinit");
        assertEquals(1, CallLog.calls().stream().filter(c -> c.startsWith("TempVoucherService.reInit")).count());
    }
}
