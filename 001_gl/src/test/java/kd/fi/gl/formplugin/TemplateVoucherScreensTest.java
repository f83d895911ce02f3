/*
 * Covers two template voucher screens. The first opens the output dialog as a child of an open
 * voucher and passes one voucher entry and header values as custom parameters. It then clears the
 * quantity option, saves, and loads the stored template to check what was copied. The second opens
 * a new template under tree group 5 with apply type 1. It checks that org, book type and book come
 * from the group and the org's book, then submits a number already taken in that org.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.FormHost;

/** Job 12: template vouchers are kept per org and book; a voucher is saved as one with the parts the user ticks. */
class TemplateVoucherScreensTest {
    @Test
    void voucherBecomesAnEnabledManualTemplate() {
        Rows.reset();
        Rows.save("bos_org", "id", 1L, "name", "Org1");
        BillShowParameter vsp = new BillShowParameter();
        vsp.setFormId("gl_voucher");
        // An empty bill plugin is enough, since the voucher form only has to be the parent view
        // that receives the success message once the dialog closes.
        FormHost<AbstractBillPlugIn> voucher = FormHost.of(new AbstractBillPlugIn() { }, vsp);
        voucher.open();

        Map<String, Object> entry = new HashMap<>();
        entry.put("account", 11L);
        entry.put("edescription", "cash sale");
        // An empty direction here comes back as 1 on the stored row, alongside the debit of 100.
        entry.put("entrydc", "");
        entry.put("debitlocal", new BigDecimal("100"));
        entry.put("quantity", new BigDecimal("2"));
        BillShowParameter sp = new BillShowParameter();
        sp.setFormId("gl_outputtemplatevoucher");
        sp.setCustomParam("org", 1L);
        sp.setCustomParam("booktype", 7L);
        sp.setCustomParam("localcur", 5L);
        sp.setCustomParam("description", "sales");
        sp.setCustomParam("voucherEntry", Arrays.asList(entry));
        FormHost<OutputToTemplateVoucherPlugin> h = FormHost.of(new OutputToTemplateVoucherPlugin(), sp).control("group", new BasedataEdit());
        h.view().setParentView(voucher.view());
        h.open();
        h.model().setValue("number", "T01");
        // Clearing the quantity option keeps the entry's quantity of 2 out of the template, as the
        // last assertion checks.
        h.model().setValue("quantity", null);  // quantities left out
        h.click("btnsave");
        assertTrue(h.view().isClosed(), h.view().getShown().toString());
        assertEquals("[success: 引出为模式凭证成功。]", voucher.view().getShown().toString());
        DynamicObject t = BusinessDataServiceHelper.loadSingle("gl_templatevoucher", "id", new QFilter("number", "=", "T01").toArray());
        // The first load only finds the record by number; the second loads the whole object by its
        // key to read its voucherentity rows.
        t = BusinessDataServiceHelper.loadSingle(t.getPkValue(), "gl_templatevoucher");
        DynamicObject e = t.getDynamicObjectCollection("voucherentity").get(0);
        assertEquals("sales 1 1 1 cash sale 100", t.get("description") + " " + t.get("enable") + " " + t.getDynamicObject("org").getPkValue() + " " + e.get("entrydc")
                + " " + e.get("edescription") + " " + ((BigDecimal) e.get("debitlocal")).stripTrailingZeros().toPlainString());
        assertEquals(null, e.get("quantity"));
    }

    @Test
    void newTemplateUnderAGroupTakesItsOrgAndBookAndRefusesATakenNumber() {
        Rows.reset();
        Rows.refs("gl_templatevoucher", "org", "bos_org", "bookstype", "bd_accountbookstype", "creator", "bos_user", "group", "gl_templatevouchergroup",
                "book", "gl_accountbook", "localcur", "bd_currency");
        Rows.save("bd_currency", "id", 5L, "number", "CNY");
        Rows.refs("gl_templatevouchergroup", "org", "bos_org");
        Rows.refs("gl_accountbook", "bookstype", "bd_accountbookstype");
        Rows.save("bos_org", "id", 1L, "name", "Org1", "number", "01");
        Rows.save("bos_user", "id", 8L, "name", "Zhang", "phone", "123");
        Rows.save("bd_accounttable", "id", 3L, "number", "T1");
        Rows.save("bd_accountbookstype", "id", 7L, "accounttype", "1");
        Rows.save("gl_templatevouchergroup", "id", 5L, "org", Rows.ref("bos_org", 1L));
        // Group 5 belongs to org 1, and this business-unit book of org 1, id 101, is of type 7;
        // together they give the form its org, book type and book on open.
        Rows.save("gl_accountbook", "id", 101L, "org", 1L, "bookstype", Rows.ref("bd_accountbookstype", 7L), "isbizunit", true, "accounttable", 3L, "basecurrency", 5L, "curperiod", 202601L);
        // An existing template T01 in org 1 makes the later submit run into the same-org
        // duplicate-number check.
        Rows.save("gl_templatevoucher", "id", 21L, "org", Rows.ref("bos_org", 1L), "number", "T01", "name", "Sales");
        BillShowParameter sp = new BillShowParameter();
        sp.setFormId("gl_templatevoucher");
        sp.setCustomParam("tree_parent_id", Collections.singletonMap("value", "5"));
        sp.setCustomParam("applytype", "1");
        FormHost<TemplateVoucherEdit> h = FormHost.of(new TemplateVoucherEdit(), sp).control("voucherentity", new EntryGrid())
                .controls(Label.class, "creatorstrv", "orgv", "telv", "heartcount").control("heartphoto", new Image())
                .controls(BasedataEdit.class, "group", "account", "currency", "measureunit", "maincf", "suppcf");
        h.model().getDataEntity().set("creator", Rows.ref("bos_user", 8L));  // the form's default: the current user
        h.open();
        assertEquals("1 7 101", h.model().getValue("org_id") + " " + h.model().getValue("bookstype_id") + " " + h.model().getValue("book_id"));
        h.model().setValue("number", "T01");
        OrmLocaleValue name = new OrmLocaleValue();
        name.setItem("zh_CN", "Other");
        // The name differs from the stored Sales, so only the number T01 clashes.
        h.model().setValue("name", name);
        h.view().invokeOperation("submit");
        assertEquals("[tip: 该组织下“编码”已存在，请修改]", h.view().getShown().toString());
    }
}
