/*
 * Checks that the indicator entry form fills its entry from KPIs passed in as a serialized
 * collection. On save it keeps each KPI once and drops a blank row, and it refuses to save when
 * the entry is empty.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.BasedataEdit;
import kd.bos.standin.DataStore;
import kd.bos.standin.FormHost;
import kd.fi.gl.util.GLUtil;

/** Job 48: the business-analysis indicator list takes the chosen KPIs and saves each once. */
class FinancialIndicatorsEditTest {
    @Test
    void indicatorsSavedWithoutDuplicates() {
        Rows.reset();
        Rows.refs("gl_manage_rptitem", "org", "bos_org", "entryentity.kpiname", "gl_business_analskpi");
        Rows.save("bos_org", "id", 1L);
        DynamicObject k1 = Rows.save("gl_business_analskpi", "number", "K1");
        DynamicObject k2 = Rows.save("gl_business_analskpi", "number", "K2");
        DynamicObjectCollection chosen = new DynamicObjectCollection();
        chosen.add(k1);
        chosen.add(k2);
        FormHost<FinancialIndicatorsEdit> h = FormHost.of(FinancialIndicatorsEdit.class, "gl_manage_rptitem")
                .control("kpiname", new BasedataEdit()).entry("entryentity", "kpiname");
        h.parameter().setCustomParam("org", "1");
        h.parameter().setCustomParam("type", "1");
        // The chosen KPIs travel as the string from GLUtil.toSerializedString. The form opens with
        // one row per KPI, here two.
        h.parameter().setCustomParam("dyn", GLUtil.toSerializedString(chosen));
        h.open();
        assertEquals(2, h.model().getEntryRowCount("entryentity"));
        h.model().createNewEntryRow("entryentity");
        // Index 2 is the third row and repeats K1, and the next new row stays blank. After save
        // only the K1 and K2 rows remain.
        h.model().setValue("kpiname", k1.getPkValue(), 2);
        h.model().createNewEntryRow("entryentity");

        h.view().invokeOperation("save");
        DynamicObjectCollection saved = DataStore.all("gl_manage_rptitem").get(0).getDynamicObjectCollection("entryentity");
        assertEquals(2, saved.size());
        // K2 is still at index 1, so the order of the first two rows is kept.
        assertEquals("K2", saved.get(1).getDynamicObject("kpiname").getString("number"));

        h.model().deleteEntryData("entryentity");
        h.view().invokeOperation("save");
        // With the entry cleared, save shows an error. It is read as the last shown message
        // because the earlier saves may have shown others.
        assertEquals("error: 请填写分录信息", h.view().getShown().get(h.view().getShown().size() - 1));
    }
}
