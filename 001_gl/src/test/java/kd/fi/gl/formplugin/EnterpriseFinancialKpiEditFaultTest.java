/*
 * Checks that an existing KPI opened for editing can be saved without changing its number. A KPI
 * with number K01 is saved in org 1, then reopened by its key and saved through the save
 * operation. An empty list of shown messages means the number check did not count the KPI against
 * itself.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.standin.FormHost;

class EnterpriseFinancialKpiEditFaultTest {
    /** A KPI opened for edit saves under its own number: the number is not taken by the KPI itself. */
    @Test
    void existingKpiSavesUnderItsOwnNumber() {
        Rows.reset();
        // The org field resolves to stored org rows.
        Rows.refs("gl_business_analskpi", "useorg", "bos_org");
        Rows.save("bos_org", "id", 1L);
        OrmLocaleValue exp = new OrmLocaleValue();
        exp.setItem("zh_CN", "A/B");
        // The expression is held as a locale value, so the saved row is complete enough to pass
        // the save checks.
        DynamicObject kpi = Rows.save("gl_business_analskpi", "useorg", Rows.ref("bos_org", 1L), "number", "K01", "name", "流动比率",
                "kpitype", "2", "muliexpression", exp);
        BillShowParameter p = new BillShowParameter();
        p.setFormId("gl_business_analskpi");
        // Opening by key loads the stored KPI, which already owns K01.
        p.setPkId(kpi.getPkValue());
        FormHost<EnterpriseFinancialKpiEdit> h = FormHost.of(new EnterpriseFinancialKpiEdit(), p);
        h.open();
        h.view().invokeOperation("save");
        // No message was shown, so the save passed its checks.
        assertEquals("[]", h.view().getShown().toString());
    }
}
