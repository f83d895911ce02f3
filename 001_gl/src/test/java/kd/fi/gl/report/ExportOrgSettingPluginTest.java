/*
 * Opens the subledger report, then opens the export org dialog as its child. The dialog gets the
 * report's form id and a Base64-serialized org list as custom params. Clicking OK with orgs set
 * opens the batch export form, with a serialized selection holding the org ids and the order
 * filter. Once the orgs entry is emptied, OK only shows a tip.
 */
package kd.fi.gl.report;

import static kd.fi.gl.report.ReportData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.FormHost;
import org.junit.jupiter.api.Test;

/** Job 52: the batch export's org dialog, opened from a report with its orgs, opens the export with the chosen orgs and the report's query; none chosen is refused. */
public class ExportOrgSettingPluginTest {
    @Test
    void opensTheExportWithTheChosenOrgsOrRefusesWithoutOrgs() {
        book();
        FormHost<GLRptTemplatePlugin> report = open(GLRptTemplatePlugin.class, "gl_rpt_subledger", null, "issupvir", false);
        // Adds an orgs multi-base-data property pointing at bos_org to the dialog's entity, so the
        // orgs field exists on its model.
        MulBasedataProp orgs = new MulBasedataProp("orgs", null);
        orgs.setBaseEntityId("bos_org");
        orgs.getRefBaseProp();
        BusinessDataServiceHelper.newDynamicObject("gl_exportorg_setting").getDynamicObjectType().addProperty(orgs);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("gl_exportorg_setting");
        p.setCustomParam("formid", "gl_rpt_subledger");
        // The orgs are passed as a Base64-serialized list holding the one book org.
        p.setCustomParam("orgParam", SerializationUtils.serializeToBase64(new java.util.ArrayList<>(Arrays.asList(ORG))));
        FormHost<ExportOrgSettingPlugin> h = FormHost.of(new ExportOrgSettingPlugin(), p);
        // The report is set as the parent view, which is where the dialog takes the report's query
        // from.
        h.view().setParentView(report.view());
        h.control("orgs", new MulBasedataEdit()).open();
        h.model().setValue("orderfilter", "1");
        h.click("btnok");
        FormShowParameter export = h.view().getShownForms().get(0);
        assertEquals("gl_reportexportall_subsi", export.getFormId());
        // selectobj is a Base64-serialized map.
        Map<?, ?> selected = (Map<?, ?>) SerializationUtils.deSerializeFromBase64((String) export.getCustomParam("selectobj"));
        // orgIdList holds the one org passed in, and orderfilter holds the value set above.
        assertEquals("[1]|1", selected.get("orgIdList") + "|" + selected.get("orderfilter"));
        // Emptying the orgs entry makes the next OK fail the org check.
        h.model().getEntryEntity("orgs").clear();
        h.click("btnok");
        assertEquals("[tip: 请选择核算组织]", String.valueOf(h.view().getShown()));
    }
}
