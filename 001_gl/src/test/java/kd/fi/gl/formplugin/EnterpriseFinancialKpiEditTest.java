/*
 * Follows a new enterprise financial KPI from the list to its save. The list picks the user's org
 * from the filter's org column, if it offers that org, and passes the org and KPI type to the new
 * bill. The edit form opens the formula designer for that org. Saving checks that the number is
 * new within the org: K01 is refused and K02 is accepted.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.standin.FormHost;

/** Job 48: enterprise financial KPIs are created for the list's org and saved with a number unique in that org. */
class EnterpriseFinancialKpiEditTest {
    @Test
    void kpiTakesTheListOrgAndItsNumberMustBeNewInTheOrg() {
        Rows.reset();
        Rows.refs("gl_business_analskpi", "useorg", "bos_org");
        Rows.save("bos_org", "id", 1L);
        // K01 already exists in org 1, so a second K01 must be refused there.
        Rows.save("gl_business_analskpi", "useorg", Rows.ref("bos_org", 1L), "number", "K01");

        FormHost<EnterpriseFinancialKpiList> list = FormHost.of(EnterpriseFinancialKpiList.class, "gl_business_analskpi");
        list.open();
        CommonFilterColumn org = new CommonFilterColumn();
        org.setFieldName("useorg.id");
        // Org 1 is listed second, so it is picked because it is the user's org, not because it
        // comes first.
        org.setComboItems(Arrays.asList(new ComboItem(new LocaleString("O2"), "2"), new ComboItem(new LocaleString("O1"), "1")));
        long contextOrg = RequestContext.get().getOrgId();
        RequestContext.get().setOrgId(1L);   // the user's org: chosen when the user may see it
        list.plugin().filterContainerInit(new FilterContainerInitArgs(new FilterContainerInitEvent(list.view(), Arrays.<FilterColumn>asList(org))));
        // The request's org is restored, so later code and tests see their original context.
        RequestContext.get().setOrgId(contextOrg);
        BillShowParameter add = new BillShowParameter();
        // Only a new bill receives the org and type parameters.
        add.setBillStatus(kd.bos.bill.BillOperationStatus.ADDNEW);
        list.plugin().beforeShowBill(new BeforeShowBillFormEvent(list.view(), add));
        assertEquals("1", add.getCustomParam("org"));
        // The org is passed as the text "1", while the KPI type is passed as the integer 2.
        assertEquals(2, (int) add.getCustomParam("kpitype"));

        FormHost<EnterpriseFinancialKpiEdit> h = FormHost.of(EnterpriseFinancialKpiEdit.class, "gl_business_analskpi");
        h.parameter().setCustomParam("kpitype", "2");
        h.parameter().setCustomParam("org", 1L);
        // An empty locale value is set before opening, so the expression field has a holder.
        h.model().getDataEntity().set("muliexpression", new OrmLocaleValue());
        h.open();
        h.click("expression");
        FormShowParameter formula = h.view().getShownForms().get(0);
        assertEquals("gl_rpt_formula", formula.getFormId());
        // The formula designer receives the KPI's org as a long.
        assertEquals(1L, (long) formula.getCustomParam("useorg"));
        h.model().setValue("name", "流动比率");
        h.model().setValue("expression", "A/B");
        for (String number : new String[] {"K01", "K02"}) {
            h.model().setValue("number", number);
            h.view().invokeOperation("save");
        }
        List<String> shown = h.view().getShown();
        // Only one message is shown: K01 is refused as a duplicate, and K02 then saves without
        // complaint.
        assertEquals("[error: 该编码已存在，请重新设置。]", shown.toString());
    }
}
