/*
 * Checks the designation dialog for a main cash-flow item. Item 40 has one required customer
 * dimension, so saving with no assist group shows a tip and the dialog stays open. Choosing group
 * 60 and saving returns its id and closes the dialog. The show parameter is built by hand to pass
 * cfid and org, and the plugin instance is handed to FormHost directly.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.FormHost;

/** Job 17: the assist dimensions of a designated main cash-flow item are checked against its required dimensions and returned. */
class MainDesignateSetAssgrpPluginTest {
    @Test
    void requiredDimensionMustBeEntered() {
        DataStore.reset();
        Rows.refs("gl_accdesignate_assgrp", "org", "bos_org", "maincf", "gl_cashflowitem", "assgrp", "gl_cfassgrp");
        Rows.refs("gl_cashflowitem", "assistentry.asstypeid", "bd_asstacttype");
        Rows.save("bos_org", "id", 1L);
        Rows.save("bd_asstacttype", "id", 3L, "flexfield", "f000002", "name", "客户");
        DynamicObject cf = BusinessDataServiceHelper.newDynamicObject("gl_cashflowitem");
        cf.set("id", 40L);
        DynamicObject e = cf.getDynamicObjectCollection("assistentry").addNew();
        e.set("asstypeid", Rows.ref("bd_asstacttype", 3L));
        // isrequire marks dimension 3 as one that must be entered before save.
        e.set("isrequire", true);
        SaveServiceHelper.save(new DynamicObject[] {cf});
        // Group 60's value maps the dimension's flexfield f000002 to 101, which covers the
        // required dimension.
        Rows.save("gl_cfassgrp", "id", 60L, "value", "{\"f000002\":101}");

        FormShowParameter sp = new FormShowParameter();
        sp.setFormId("gl_accdesignate_assgrp");
        sp.setCustomParam("cfid", 40L);
        sp.setCustomParam("org", "1");
        FormHost<MainDesignateSetAssgrpPlugin> h = FormHost.of(new MainDesignateSetAssgrpPlugin(), sp);
        h.open();
        h.click("save");
        // Only the tip is shown, and the dialog stays open.
        assertEquals("[tip: 未录入核算维度。]", h.view().getShown().toString());
        h.model().setValue("assgrp", 60L);
        h.click("save");
        assertEquals(60L, h.view().getReturnData());
        assertTrue(h.view().isClosed());
    }
}
