package kd.fi.gl.report;

import static kd.fi.gl.report.ReportData.*;
import static org.junit.jupiter.api.Assertions.*;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.gl.flexplugin.AbstractCustomFlexFilter;
import kd.bos.ext.fi.gl.flexplugin.FilterArgs;
import kd.bos.ext.fi.gl.flexplugin.FilterInfo;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.FormHost;
import kd.fi.gl.formplugin.Rows;
import org.junit.jupiter.api.Test;

/** Job 52: a report scheme's bank account picker lists the accounts the flex plug-in of bank accounts allows for the org, its bank business orgs and the currency. */
public class AccountReportFilterPluginTest {
    /** The flex plug-in another app registers for bank accounts: accounts of the given orgs in the given currencies. */
    public static class BankAccounts extends AbstractCustomFlexFilter {
        @Override
        public FilterInfo getCustomFilter(FilterArgs args) {
            return new FilterInfo(new QFilter("openorg", "in", new java.util.TreeSet<>(args.getBankOrgIds())).and("currency", "in", args.getCurIds()));
        }
    }

    @Test
    void bankAccountsOfTheOrgsBankBusinessOrgsInTheCurrency() {
        book();
        Rows.save("gl_flexplugin", "entity", "bd_accountbanks", "plugin", BankAccounts.class.getName());
        DynamicObject sys = BusinessDataServiceHelper.newDynamicObject("bd_accountingsys");   // the book's accounting system: org 1 keeps the books of business org 21
        sys.set("id", 4L);
        DynamicObject biz = sys.getDynamicObjectCollection("bizorgentry").addNew();
        biz.set("bizacctorg", Rows.ref("bos_org", ORG));
        biz.set("bizorg", Rows.save("bos_org", "id", 21L, "number", "B21", "name", "Bank unit"));
        SaveServiceHelper.save(new DynamicObject[]{sys});
        Rows.refs("gl_multcol_scheme", "org", "bos_org", "booktype", "bd_accountbookstype", "value", "bd_accountbanks");
        FormHost<AccountReportFilterPlugin> h = FormHost.of(AccountReportFilterPlugin.class, "gl_multcol_scheme");
        h.control("value", new BasedataEdit()).open();
        h.model().setValue("org", ORG);
        h.model().setValue("booktype", BOOKTYPE);
        h.model().setValue("currency", String.valueOf(CNY));
        BeforeF7SelectEvent e = ((BasedataEdit) h.view().getControl("value")).f7Select(0);
        assertEquals("[openorg in (1,21) AND currency in (9)]", String.valueOf(((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters()));
    }
}
