/*
 * Runs the convert-rule form through three steps that depend on each other. It opens with org 1
 * and source book type 7 as parameters. It then edits the entry-merge options in the dialog the
 * form shows, taking that dialog from the rule form's shown forms and handing its result back with
 * closeTo. Last, it saves with a target book type that another rule of the same org already uses.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.FormHost;

/** Job 13: a convert rule takes its book from the list, its entry-merge options from their dialog, and no target book type twice. */
class SyncBookVoucherScreensTest {
    @Test
    void newRuleTakesMergeOptionsAndRefusesATakenTargetBookType() {
        Rows.reset();
        // The last pair maps fbasedataid inside the targetaccbooktype collection, the field the
        // other rule fills for its target type.
        Rows.refs("gl_voucher_rulecondition", "useorg", "bos_org", "sourceaccbooktype", "bd_accountbookstype", "srcacctable", "bd_accounttable",
                "targetaccbooktype.fbasedataid", "bd_accountbookstype");
        Rows.save("bos_org", "id", 1L, "number", "01");
        Rows.save("bd_accounttable", "id", 3L, "number", "T1");
        Rows.save("bd_accountbookstype", "id", 7L, "accounttype", "1", "name", "main");
        Rows.save("bd_accountbookstype", "id", 8L, "accounttype", "2", "name", "manage");
        // This book of org 1 and type 7 is what links account table 3 to the opened form, which is
        // expected to show it as srcacctable_id.
        Rows.save("gl_accountbook", "org", 1L, "bookstype", 7L, "accounttable", 3L, "isbizunit", true);
        DynamicObject other = BusinessDataServiceHelper.newDynamicObject("gl_voucher_rulecondition");  // a rule already converting into type 8
        other.set("useorg", Rows.ref("bos_org", 1L));
        other.set("createorg", 1L);
        other.getDynamicObjectCollection("targetaccbooktype").addNew().set("fbasedataid", Rows.ref("bd_accountbookstype", 8L));
        SaveServiceHelper.save(new DynamicObject[] {other});

        BillShowParameter sp = new BillShowParameter();
        sp.setFormId("gl_voucher_rulecondition");
        sp.setCustomParam("org", 1L);
        sp.setCustomParam("sourceaccbooktype", 7L);
        FormHost<VoucherConvertRuleEdit> h = FormHost.of(new VoucherConvertRuleEdit(), sp).control("targetaccbooktype", new BasedataEdit());
        h.open();
        assertEquals("1 7 3", h.model().getValue("useorg_id") + " " + h.model().getValue("sourceaccbooktype_id") + " " + h.model().getValue("srcacctable_id"));

        h.click("entrymergedesc");
        FormHost<EntryMergeopEdit> merge = FormHost.of(new EntryMergeopEdit(), (FormShowParameter) h.view().getShownForms().get(0));
        merge.open();
        merge.model().setValue("despdiff", true);
        merge.model().setValue("dcdiff", false);
        merge.model().setValue("pricediff", true);
        merge.click("confirm");
        merge.closeTo(h);
        // Only the two ticked options add text to the description; dcdiff, set false, adds
        // nothing.
        assertEquals("摘要不同,允许合并,单价不同,允许合并反算", h.model().getValue("entrymergedesc"));

        h.model().setValue("targetaccbooktype", new Object[] {8L});
        h.view().invokeOperation("save");
        // Type 8 is already targeted by the other rule of org 1, so save stops with a tip that
        // names the type by its name, manage.
        assertEquals("[tip: 已存在[manage]的目标账簿类型。]", h.view().getShown().toString());
    }
}
