/*
 * Checks the balance sheet print plug-in on a gl_balancesheet page that has no base currency. A
 * bare plug-in hosts the form, and two asset rows of 135 and one equity row of 80 are filled. The
 * first printed row must then hold both amounts unformatted: 135 and 80, not 135.00 and 80.00.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.standin.FormHost;

class BalancesheetPrintPluginFaultTest {
    /** Without a base currency, an amount of the shorter side is printed as it stands, as one of the longer side is. */
    @Test
    void shorterSidesAmountPrintedWithoutCurrency() {
        Rows.reset();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("gl_balancesheet");
        // An empty anonymous plug-in, so only the print plug-in's own handling runs; each entry
        // declares just seq and its amount.
        FormHost<AbstractFormPlugin> h = FormHost.of((AbstractFormPlugin) new AbstractFormPlugin() {}, p)
                .entry("assetentryentity", "seq", "assetclose").entry("equityentryentity", "seq", "equityclose");
        h.open();
        // The index returned by createNewEntryRow is the row that gets the amount; the equity
        // side, with one row, is the shorter one.
        for (int i = 0; i < 2; i++) h.model().setValue("assetclose", new BigDecimal("135"), h.model().createNewEntryRow("assetentryentity"));
        h.model().setValue("equityclose", new BigDecimal("80"), h.model().createNewEntryRow("equityentryentity"));
        DynamicObjectType body = new DynamicObjectType("body");
        for (String name : new String[] {"assetclose", "equityclose"}) body.registerProperty(name, BigDecimal.class, null, false);
        CustomPrintDataEntitiesArgs args = new CustomPrintDataEntitiesArgs(h.view().getPageId(), "body", false, null, null, body, null, new ArrayList<>());
        new BalancesheetPrintPlugin().customPrintDataEntities(args);
        DynamicObject r1 = args.getDataEntities().get(0);
        assertEquals("135|80", r1.get("assetclose") + "|" + r1.get("equityclose"));
    }
}
