/*
 * Checks that VoucherOptionsPlugin, opened with orgId 1 for user 7, shows the saved
 * gl_fieldautofill and gl_voucherargs rows. Ticking one auto-fill row also ticks the rows linked
 * to it, and btn_save saves both settings and then closes the view. The saved settings are read
 * back through VoucherEditArgHelper after ThreadCache is cleared.
 */
package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.ComboProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.FormHost;
import kd.fi.gl.constant.FieldAutoFill;
import kd.fi.gl.formplugin.Rows;

/** Job 1: the voucher options show the user's settings of the org, tick linked fields together and save them. */
class VoucherOptionsPluginTest {
    @Test
    void showsTicksLinkedFieldsAndSaves() {
        Rows.reset();
        RequestContext.get().setUserId("7");
        // Every config field of the auto-fill row is false except desc.
        DynamicObject autoFill = Rows.save("gl_fieldautofill", "org", 1L, "user", 7L);
        for (String f : FieldAutoFill.getConfigFields()) autoFill.set(f, "desc".equals(f));
        DataStore.save(autoFill);
        // Adds the three fields to the gl_voucherargs type as ComboProps before its row is saved.
        for (String combo : new String[] {"qtypricerecalrule", "oriraterecalrule", "expiredate"}) {  // drop-down fields of the settings
            BusinessDataServiceHelper.newDynamicObject("gl_voucherargs").getDynamicObjectType().addProperty(new ComboProp(combo));
        }
        Rows.save("gl_voucherargs", "org", 1L, "user", 7L, "isusesystime", true, "isautobalance", false, "qtypricerecalrule", "1",
                "oriraterecalrule", "2", "autosave", false, "ratebybizdate", false, "updaterate", false, "expiredate", "1", "isautomovedown", "0");
        FormHost<VoucherOptionsPlugin> h = FormHost.of(VoucherOptionsPlugin.class, "gl_voucheroptions").entry("autofillentry", "field", "isautofill", "fieldmark");
        h.parameter().setCustomParam("orgId", 1L);
        h.open();
        // The form shows one autofillentry row per config field.
        assertEquals(FieldAutoFill.getConfigFields().size(), h.model().getEntryRowCount("autofillentry"));
        assertEquals(true, h.model().getValue("isautofill", 0));
        assertEquals(true, h.model().getValue("isusesystime"));

        // Rows follow the order of getConfigFields, so indexOf finds the row of quantity and,
        // below, of measureunit.
        int quantity = FieldAutoFill.getConfigFields().indexOf("quantity");
        h.model().setValue("isautofill", true, quantity);  // ticks the unit too
        assertEquals(true, h.model().getValue("isautofill", FieldAutoFill.getConfigFields().indexOf("measureunit")));
        h.model().setValue("isautobalance", true);
        h.click("btn_save");
        ThreadCache.clear();  // a later request reads the saved settings
        DynamicObject saved = VoucherEditArgHelper.getAutoFillSetting(1L, 7L);
        // quantity and the measureunit it ticked are saved as true, while price stays false.
        assertTrue(saved.getBoolean("quantity") && saved.getBoolean("measureunit") && !saved.getBoolean("price"));
        assertTrue(VoucherEditArgHelper.getArgSettingDyn(1L, 7L).getBoolean("isautobalance"));
        // Saving also closes the options view.
        assertTrue(h.view().isClosed());
    }
}
