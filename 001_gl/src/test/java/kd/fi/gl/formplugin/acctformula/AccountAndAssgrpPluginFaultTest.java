/*
 * Builds an assist-group entry with two rows whose filter flags differ. It then turns on
 * displayproperty and reads the enable state of each row's disproperty column.
 */
package kd.fi.gl.formplugin.acctformula;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.base.BaseView;
import kd.bos.standin.FormHost;
import kd.fi.gl.formplugin.Rows;

class AccountAndAssgrpPluginFaultTest {
    /** Summing by property: each assist row's property column is editable by that row's own filter flag. */
    @Test
    void displayPropertyEnablesRowsByTheirOwnFilterFlag() {
        Rows.reset();
        Rows.refs("gl_acctformula", "org", "bos_org", "accounttable", "bd_accounttable", "account", "bd_accountview", "endaccount", "bd_accountview");
        Rows.save("bos_org", "id", 1L);
        FormHost<AccountAndAssgrpPlugin> h = FormHost.of(AccountAndAssgrpPlugin.class, "gl_acctformula")
                .controls(BasedataEdit.class, "account", "endaccount", "multiaccount").control("assgrpentity", new EntryGrid())
                .entry("assgrpentity", "asstacttype", "isfilter", "type", "asstmember", "sasstmember", "easstmember", "disproperty", "properties");
        // The org arrives as the string "1" in a custom parameter.
        h.parameter().setCustomParam("org", "1");
        h.open();
        h.model().batchCreateNewEntryRow("assgrpentity", 2);
        h.model().setValue("isfilter", true, 0);
        h.model().setValue("isfilter", false, 1);
        // The current row is 1, whose flag is false. A result that followed the current row would
        // disable row 0 as well, but row 0 must stay enabled by its own true flag.
        h.model().setEntryCurrentRowIndex("assgrpentity", 1);
        h.model().setValue("displayproperty", true);
        BaseView v = h.view();
        assertEquals(true, v.isEnable("disproperty#0"));
        assertEquals(false, v.isEnable("disproperty#1"));
    }
}
