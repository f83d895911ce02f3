package kd.fi.gl.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import kd.bos.standin.FormHost;
import org.junit.jupiter.api.Test;

/** Job 53: the import wizard with this plug-in locks both option radios, so no update mode can be chosen. */
class BanUpdateBatchImportPluginTest {

    @Test
    void bothImportOptionRadiosAreLocked() {
        FormHost<BanUpdateBatchImportPlugin> host = FormHost.of(BanUpdateBatchImportPlugin.class, "bos_importstart");
        host.open();
        assertEquals(Boolean.FALSE, host.view().isEnable("radiofield1"));
        assertEquals(Boolean.FALSE, host.view().isEnable("radiofield2"));
    }
}
