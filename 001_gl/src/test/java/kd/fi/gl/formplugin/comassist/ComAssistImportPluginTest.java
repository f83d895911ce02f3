/*
 * Opens the amortisation-scheme import, then saves imported rows through the plugin and checks
 * what ImportHandler.getEntityType returns afterwards. Before any import it returns the type it
 * was given. After a row whose org and book type match a seeded account book, it returns a
 * differently shaped type with the same name. After a row whose org matches nothing, it returns
 * the given type again.
 */
package kd.fi.gl.formplugin.comassist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.standin.FormHost;
import kd.fi.gl.formplugin.Rows;

/** Jobs 42 and 44: importing amortisation schemes with common assist dimensions shapes the entity by the imported book. */
class ComAssistImportPluginTest {
    @Test
    void importTakesTheBookOfItsFirstRow() {
        Rows.reset();
        Rows.save("bos_org", "id", 1L, "number", "O1");
        Rows.save("bd_accountbookstype", "id", 7L, "number", "B1");
        Rows.save("bd_accounttable", "id", 3L);
        Rows.save("gl_accountbook", "org", 1L, "bookstype", 7L, "accounttable", 3L);
        FormHost<VoucherAmortComAssistImportPlugin> h = FormHost.of(VoucherAmortComAssistImportPlugin.class, "gl_voucheramortacheme_import");
        h.open();
        assertEquals(Boolean.FALSE, h.view().isEnable("keyfields"));
        assertEquals("new", h.plugin().getDefaultImportType());

        MainEntityType type = EntityMetadataCache.getDataEntityType("gl_voucheramortacheme");
        assertSame(type, ComAssistImportPlugin.ImportHandler.getEntityType(type));   // nothing imported yet
        Map<String, Object> row = new HashMap<>();
        row.put("org", Collections.singletonMap("number", "O1"));
        row.put("accountbooks", Collections.singletonMap("number", "B1"));
        // Rows look up the org and the account book type by number, so O1 and B1 name org 1 and
        // book type 7. The save result's data is 1.
        assertEquals(1, h.plugin().save(Collections.singletonList(new ImportBillData(row)), new ImportLogger()).getData());
        MainEntityType shaped = ComAssistImportPlugin.ImportHandler.getEntityType(type);
        assertNotSame(type, shaped);
        assertEquals("gl_voucheramortacheme", shaped.getName());

        row.put("org", Collections.singletonMap("number", "NONE"));
        h.plugin().save(Collections.singletonList(new ImportBillData(row)), new ImportLogger());
        assertSame(type, ComAssistImportPlugin.ImportHandler.getEntityType(type));
        // Clears the handler's cached bill data so later calls start from the unshaped type.
        ComAssistImportPlugin.ImportHandler.cacheBillData(null);
    }
}
