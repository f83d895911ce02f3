/*
 * Opens the account-range and common-assist pickers with a formula or an org in custom parameters,
 * then checks what they load. Each test clicks confirm and reads either the return data or the
 * tip. The shared picker helper builds the account picker with the given account formula. The
 * assist test seeds an account table whose common assist entries the picker lists.
 */
package kd.fi.gl.formplugin.acctformula;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.standin.FormHost;
import kd.fi.gl.formplugin.Rows;

/** Job 39: the account/assist formula pickers of an auto-transfer scheme read the formula they are given and return the one picked. */
class AccountAndAssgrpPluginTest {
    @Test
    void accountRangeFormulaIsReadAndReturned() {
        Rows.reset();
        Rows.refs(FORM, "org", "bos_org", "accounttable", "bd_accounttable", "account", "bd_accountview", "endaccount", "bd_accountview");
        Rows.refs("gl_accountbook", "accounttable", "bd_accounttable");
        Rows.save("bd_accounttable", "id", 3L, "number", "T01", "name", "表");
        Rows.save("bos_org", "id", 1L);
        // Org 1's book of type 7 points at account table 3. The returned accounttable is "3" even
        // though the accounttable parameter passed is "7".
        Rows.save("gl_accountbook", "org", 1L, "bookstype", 7L, "accounttable", Rows.ref("bd_accounttable", 3L));
        Rows.save("bd_accountview", "id", 50L, "number", "1001", "accounttable", 3L, "level", 1);
        Rows.save("bd_accountview", "id", 51L, "number", "1002", "accounttable", 3L, "level", 1);
        Rows.save("bd_accountview", "id", 52L, "number", "100201", "accounttable", 3L, "level", 2);
        // From "[1001,1002]", the end account resolves to id 51, the row numbered 1002.
        FormHost<AccountAndAssgrpPlugin> h = picker("[1001,1002]");
        assertEquals(51L, h.model().getValue("endaccount_id"));
        h.click("confirm");
        Map<?, ?> back = (Map<?, ?>) h.view().getReturnData();
        // Confirm returns a map holding the unchanged formula under returnData and the table id as
        // a string.
        assertEquals("[1001,1002]", back.get("returnData"));
        assertEquals("3", back.get("accounttable"));

        // 1001 is level 1 and 100201 is level 2, so a continuous range across levels is refused
        // with a tip and no return data.
        FormHost<AccountAndAssgrpPlugin> levels = picker("[1001,100201]");
        levels.click("confirm");
        assertEquals("tip: 连续科目取数时,起始和结束科目的级次应保持一致", levels.view().getShown().get(0));
        assertEquals(null, levels.view().getReturnData());
    }

    @Test
    void commonAssistPickerListsTheTableDimensionsAndReturnsTheTickedOnes() {
        Rows.reset();
        Rows.refs(ASSIST_FORM, "org", "bos_org", "accounttable", "bd_accounttable");
        Rows.save("bos_org", "id", 1L);
        Rows.save("bd_accountbookstype", "id", 7L, "accounttype", "1");
        DynamicObject table = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bd_accounttable");
        for (String name : new String[] {"项目", "客户"}) {
            DynamicObject row = table.getDynamicObjectCollection("comassistentry").addNew();
            // seq counts 1 and 2 in the order rows are added, so 项目 is the first entry and 客户 the
            // second.
            row.set("seq", table.getDynamicObjectCollection("comassistentry").size());
            row.set("comassistname", name);
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {table});
        Rows.save("gl_accountbook", "org", 1L, "bookstype", 7L, "accounttable", table.getPkValue());
        FormHost<CommonAssistF7Plugin> h = FormHost.of(CommonAssistF7Plugin.class, ASSIST_FORM).control("commonassistentity", new EntryGrid())
                .entry("commonassistentity", "isselect", "comassist", "selecttype", "comassistmember", "scomassistmember", "ecomassistmember");
        h.parameter().setCustomParam("org", "1");
        h.open();
        // The entry lists the table's assist names in seq order.
        assertEquals("[项目, 客户]", h.model().getEntryEntity("commonassistentity").stream().map(r -> r.getString("comassist")).collect(Collectors.toList()).toString());
        h.model().setValue("isselect", true, 1);
        h.model().setEntryCurrentRowIndex("commonassistentity", 1);
        // With selecttype "1" and only the start member filled, confirm shows the tip instead of
        // returning.
        h.model().setValue("selecttype", "1", 1);
        h.model().setValue("scomassistmember", "C01", 1);
        h.click("confirm");   // a range with one end only
        assertEquals("tip: 选择方式为连续时，开始成员与结束成员不可仅有一个有值。", h.view().getShown().get(0));
        h.model().setValue("ecomassistmember", "C09", 1);
        h.click("confirm");
        // Row index 1 is the second dimension, so the return reads comassist2 followed by the
        // member range in brackets.
        assertEquals("comassist2|[C01,C09]", h.view().getReturnData());
    }

    private static final String ASSIST_FORM = "gl_comassistf7";

    /** The picker's form (its id is host metadata, not in the code). */
    private static final String FORM = "gl_acctformula";

    /**
     * Every picker gets org "1", accounttable "7" and the formula under account, all set before
     * open so that the first load sees them.
     */
    private static FormHost<AccountAndAssgrpPlugin> picker(String formula) {
        FormHost<AccountAndAssgrpPlugin> h = FormHost.of(AccountAndAssgrpPlugin.class, FORM)
                .controls(BasedataEdit.class, "account", "endaccount", "multiaccount").control("assgrpentity", new EntryGrid())
                .entry("assgrpentity", "asstacttype", "isfilter", "type", "asstmember", "sasstmember", "easstmember");
        h.parameter().setCustomParam("org", "1");
        h.parameter().setCustomParam("accounttable", "7");
        h.parameter().setCustomParam("account", formula);
        h.open();
        return h;
    }
}
