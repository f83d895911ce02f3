/*
 * Opens the aging schedule through the host in two ways. Alone, it checks the four default age
 * groups and that a search without book type is refused. With the assist-dimension plug-in on the
 * same form, choosing an account lists that account's assist dimension. The search then succeeds
 * only once a reciprocal scheme covers the account. The scheme entity gets a multi-select account
 * property at run time if its type lacks one.
 */
package kd.fi.gl.report;

import static kd.fi.gl.report.ReportData.*;
import static org.junit.jupiter.api.Assertions.*;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.FormHost;
import kd.fi.gl.formplugin.Rows;
import org.junit.jupiter.api.Test;

/** Job 27: the aging schedule as the host opens it, with its assist-dimension panel. */
public class AgingScheduleReportPluginTest {
    @Test
    void opensOnTheBookAndRefusesWithoutBookType() {
        book();
        FormHost<AgingScheduleReportPlugin> h = open(AgingScheduleReportPlugin.class, "gl_rpt_agingschedule", null, "issupvir", false, "orgs", Class.class);
        assertEquals(4, h.model().getDataEntity().getDynamicObjectCollection("agingentity").size());   // the default age groups
        assertEquals("1 - 30", h.model().getDataEntity().getDynamicObjectCollection("agingentity").get(0).getString("overdueage"));
        h.model().setValue("booktype", null);
        assertFalse(view(h).search());
        assertEquals("[tip: 请选择账簿类型。]", String.valueOf(h.view().getShown()));
    }

    @Test
    void assistPanelNeedsASchemeOfTheAccountAndListsItsDimensions() {
        book();
        // Dimension 401 maps to flex field f0001, the property name that the successful search
        // later carries in its flex filter.
        Rows.save("bd_asstacttype", "id", 401L, "number", "customer", "name", "Customer", "flexfield", "f0001", "valuesource", "bd_customer", "valuetype", "1");
        account(13L, "1122", "Receivable", "1");
        DynamicObject acct = Rows.ref("bd_accountview", 13L);
        // The account's check item entry links it to dimension 401, with enaccheck on, so choosing
        // account 13 yields 401 in the dimension grid.
        acct.getDynamicObjectCollection("checkitementry").addNew().set("asstactitem", 401L);
        acct.getDynamicObjectCollection("checkitementry").get(0).set("enaccheck", true);
        SaveServiceHelper.save(new DynamicObject[] {acct});
        Rows.refs("gl_rpt_agingschedule", "entryentity.fieldname", "bd_asstacttype");
        // Passing the assist plug-in in the array hosts it on the same form as the report plug-in.
        FormHost<?> h = open(AgingScheduleReportPlugin.class, new IFormPlugin[]{new AgingScheduleAssistPlugin()}, "gl_rpt_agingschedule", null,
                "issupvir", false, "orgs", Class.class);
        h.entry("entryentity", "fieldname", "value");
        h.model().setValue("currency", String.valueOf(CNY));
        h.model().setValue("account", new Object[]{13L});
        assertEquals(401L, h.model().getEntryEntity("entryentity").get(0).getLong("fieldname.id"));   // the account's assist dimension
        // No reciprocal scheme is saved yet, so the search is refused, and the missing-scheme tip
        // is the last shown message.
        assertFalse(view(h).search());
        assertTrue(String.valueOf(h.view().getShown()).endsWith("tip: 当前选择的会计科目不存在核销方案，请前往往来核销方案列表进行设置。]"), String.valueOf(h.view().getShown()));
        DynamicObjectType type = BusinessDataServiceHelper.newDynamicObject("gl_reciprocal_scheme").getDynamicObjectType();
        // The property is added only when the type does not already have a multi-select account
        // property, so the step is skipped when it does.
        if (!(type.getProperty("account") instanceof MulBasedataProp)) {
            MulBasedataProp p = new MulBasedataProp("account", null);
            p.setBaseEntityId("bd_accountview");
            p.getRefBaseProp();
            type.addProperty(p);
        }
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("gl_reciprocal_scheme");
        scheme.set("number", "RS01");
        scheme.set("useorg", ORG);
        scheme.set("accounttable", TABLE);
        scheme.set("enable", "1");
        scheme.set("writeoffmode", "balance");
        // The scheme is enabled for ORG and the book's account table, and names account 13 through
        // its multi-select account entry.
        scheme.getDynamicObjectCollection("account").addNew().set("fbasedataid", Rows.ref("bd_accountview", 13L));
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        // With the scheme saved, the same search passes, and the chosen dimension reaches the
        // query as a flex filter item on f0001.
        assertTrue(view(h).search(), String.valueOf(h.view().getShown()));
        assertEquals("f0001", view(h).getQueryParam().getFilter().getFlexFilterItems().get(0).getPropName());
    }
}
