/*
 * Checks the small plug-ins of the voucher form: keyboard shortcuts, find and replace, the
 * shortcut list, error marking, tracing to the business voucher and numbering by code rule. Most
 * tests build the form through voucherForm. It saves currency 5 with precision 2, opens a
 * gl_voucher form with status A, and then adds one entry row per description with zero debit and
 * credit. A dialog that a plug-in opens is read from the parent view's shown forms and hosted
 * again with its own plug-in. The test then acts in the child and reads the result on the parent.
 */
package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ConditionEntryInfo;
import kd.bos.coderule.service.CodeRuleServiceImp;
import kd.bos.context.RequestContext;
import kd.bos.entity.operate.Submit;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.standin.FormHost;
import kd.bos.standin.OperationHost;
import kd.fi.gl.formplugin.Rows;

/** Job 1: the voucher form's in-form helpers: shortcuts, find/replace, error marking, trace to business voucher, code rule. */
class VoucherEditHelpersTest {

    /** A voucher form with three entry rows and the given plug-in. */
    private static <P extends IFormPlugin> FormHost<P> voucherForm(P plugin, String... descriptions) {
        // The currency saved here has amtprecision 2, which the = shortcut rounds to; currency and
        // status are set before open, and rows are added only after it.
        BillShowParameter sp = new BillShowParameter();
        sp.setFormId("gl_voucher");
        FormHost<P> h = FormHost.of(plugin, sp).entry("entries", "edescription", "debitlocal", "creditlocal").control("entries", new EntryGrid());
        h.model().getDataEntity().set("localcur", Rows.save("bd_currency", "id", 5L, "amtprecision", 2));
        h.model().getDataEntity().set("billstatus", "A");
        h.open();
        // Adds as many rows as there are descriptions, so voucherForm called with none leaves the
        // entry list empty.
        h.model().batchCreateNewEntryRow("entries", descriptions.length);
        for (int i = 0; i < descriptions.length; i++) {
            h.model().setValue("edescription", descriptions[i], i);
            h.model().setValue("debitlocal", BigDecimal.ZERO, i);
            h.model().setValue("creditlocal", BigDecimal.ZERO, i);
        }
        return h;
    }

    /**
     * Sends the keys as a shortCuts custom event; the string lists key codes in brackets, such as
     * [17,88] for ctrl+x.
     */
    private static void key(FormHost<ShortCutsPlugin> h, String keys) {
        h.plugin().customEvent(new CustomEventArgs(h.view(), "", "shortCuts", keys));
    }

    @Test
    void shortCutsBalanceCopyAndOpenForms() {
        Rows.reset();
        FormHost<ShortCutsPlugin> h = voucherForm(new ShortCutsPlugin(), "rent", "tax", null);
        // Opening the form sends setShortCuts as its first client action.
        assertEquals("setShortCuts", h.view().getClientProxy().getActions().get(0)[0]);
        h.model().setValue("debitlocal", new BigDecimal("100"), 0);
        h.model().setValue("creditlocal", new BigDecimal("30.004"), 1);
        h.model().setValue("debitlocal", new BigDecimal("5"), 2);
        EntryGrid grid = h.view().getControl("entries");
        // With row 2 focused, = replaces its debit of 5: the other rows give debit 100 and credit
        // 30.004, so the row needs 30.004 - 100 = -69.996, which is -70.00 at precision 2.
        grid.focusCell(2, "debitlocal");
        key(h, "[187]");  // "=": the row takes the difference of the other rows, at the currency's precision
        assertEquals(new BigDecimal("-70.00"), h.model().getValue("debitlocal", 2));
        key(h, "[191,191]");  // "//": the first row's description
        assertEquals("rent", h.model().getValue("edescription", 2));
        // With the focus on row 0, shift+c inserts a copy of row 0 at index 1, so tax moves to
        // index 2; the copy also carries row 0's debit of 100.
        grid.focusCell(0, "edescription");
        key(h, "[16,67]");  // shift+c: a copy of the row right below it
        assertEquals("[rent, rent, tax, rent]", descriptions(h));
        assertEquals(new BigDecimal("100"), h.model().getValue("debitlocal", 1));

        // ctrl+x shows gl_voucher_search, and the shortcuts button then shows
        // gl_vouchershortcutset, in that order.
        key(h, "[17,88]");  // ctrl+x: find and replace
        h.click("shortcuts");
        assertEquals("[gl_voucher_search, gl_vouchershortcutset]",
                h.view().getShownForms().stream().map(f -> f.getFormId()).collect(Collectors.toList()).toString());
    }

    @Test
    void findAndReplaceWorksOnTheVoucherRows() {
        Rows.reset();
        FormHost<ShortCutsPlugin> parent = voucherForm(new ShortCutsPlugin(), "pay rent", "tax", "rent deposit");
        // Row 0 is made the current row before the search form opens.
        parent.model().setEntryCurrentRowIndex("entries", 0);
        key(parent, "[17,88]");
        // The search form is hosted from the parent's first shown form parameter and works on the
        // parent's rows.
        FormHost<VoucherSearchAndReplacePlugin> h = FormHost.of(new VoucherSearchAndReplacePlugin(), parent.view().getShownForms().get(0));
        h.open();
        // Searching before any text is entered only shows a message.
        h.itemClick("toolbarap", "searchnext");
        assertEquals(1, h.view().getShown().size(), "asks for the text first");
        h.model().setValue("searchtext", "rent");
        h.model().setValue("replacetext", "fee");
        h.itemClick("toolbarap", "searchnext");
        // The search selects row 2 alone in the parent grid.
        assertArrayEquals(new int[] {2}, ((EntryGrid) parent.view().getControl("entries")).getSelectRows());
        // Row 0, the current row set above, is the one replaced, and row 2 keeps rent.
        h.itemClick("toolbarap", "replace");  // the current row only
        assertEquals("[pay fee, tax, rent deposit]", descriptions(parent));
        // replaceall changes the remaining match in row 2; tax has no match and is left as it is.
        h.itemClick("toolbarap", "replaceall");
        assertEquals("[pay fee, tax, fee deposit]", descriptions(parent));
    }

    /**
     * Joins the edescription of each entries row, in order, so the whole list is compared in one
     * assert.
     */
    private static String descriptions(FormHost<?> h) {
        return h.model().getEntryEntity("entries").stream().map(r -> r.getString("edescription")).collect(Collectors.toList()).toString();
    }

    @Test
    void shortCutDescriptionListsEveryShortCut() {
        // Opened by class and form id, with no saved rows, so all eight rows come from the
        // plug-in.
        FormHost<VoucherShortCutDescription> h = FormHost.of(VoucherShortCutDescription.class, "gl_vouchershortcutset").entry("entryentity", "shortcut", "functionid");
        h.open();
        assertEquals(8, h.model().getEntryRowCount("entryentity"));
        // Row 4 is the = shortcut, the auto-balance that the first test drives.
        assertEquals("=", h.model().getValue("shortcut", 4));
        assertEquals("借贷自动平衡", h.model().getValue("functionid", 4));
    }

    @Test
    void marksASubmittedVoucherWrongAndCancelsTheMark() {
        Rows.reset();
        // voucherForm with no descriptions gives a status A voucher with no rows; errorstatus
        // starts at 0.
        FormHost<VoucherEditMarkError> h = voucherForm(new VoucherEditMarkError());
        assertEquals("0", h.model().getValue("errorstatus"));
        h.itemClick("tbsave", "markerror");  // a saved voucher cannot be marked
        // The refusal is read from the text of the first shown message.
        assertTrue(h.view().getShown().get(0).contains("只有提交状态"), h.view().getShown().toString());
        // Status B, with the data marked unchanged, lets markerror open its dialog.
        h.model().getDataEntity().set("billstatus", "B");
        h.model().setDataChanged(false);
        h.itemClick("tbsave", "markerror");
        // The dialog is hosted with its two buttons, btnok and btncancel.
        FormHost<MarkErrorFormPlugin> dialog = FormHost.of(new MarkErrorFormPlugin(), h.view().getShownForms().get(0)).controls(Button.class, "btnok", "btncancel");
        dialog.open();
        assertEquals("", dialog.model().getValue("content"));
        dialog.model().setValue("content", "wrong account");
        dialog.click("btnok");
        // closeTo returns the dialog's result to the voucher form, which then holds errorstatus 1
        // and the message, shows errortab and disables bar_audit.
        dialog.closeTo(h);
        assertEquals("1", h.model().getValue("errorstatus"));
        assertEquals("wrong account", h.model().getValue("errormsg"));
        assertTrue(((kd.bos.mvc.base.BaseView) h.view()).isVisible("errortab"));
        assertFalse(((kd.bos.mvc.base.BaseView) h.view()).isEnable("bar_audit"));

        h.model().setValue("edescription", "changed", 0);  // unsaved edits stop the cancel
        assertFalse(h.view().invokeOperation("cancelmarkerror").isSuccess());
        // Once the edit is marked unchanged, cancelmarkerror resets errorstatus to 0 and enables
        // bar_audit again.
        h.model().setDataChanged(false);
        h.view().invokeOperation("cancelmarkerror");
        assertEquals("0", h.model().getValue("errorstatus"));
        assertTrue(((kd.bos.mvc.base.BaseView) h.view()).isEnable("bar_audit"));
    }

    @Test
    void tracesAVoucherToItsBusinessVoucher() {
        Rows.reset();
        // User 7 and the isbizvoucher and bizvoucherdate parameters of org 31 are set before open,
        // and the trace button is visible after open.
        RequestContext.get().setUserId("7");
        SystemParamServiceHelper.saveParameter(31L, "isbizvoucher", true);
        SystemParamServiceHelper.saveParameter(31L, "bizvoucherdate", Date.valueOf("2026-01-01"));
        // Business voucher 77 points to voucher 500 through glvoucherid, in the same org 31.
        Rows.save("ai_bizvoucher", "id", 77L, "glvoucherid", 500L, "org", 31L, "createtime", Date.valueOf("2026-02-01"));
        BillShowParameter sp = new BillShowParameter();
        sp.setFormId("gl_voucher");
        FormHost<VoucherEditShowBizVoucher> h = FormHost.of(new VoucherEditShowBizVoucher(), sp);
        h.model().getDataEntity().set("id", 500L);
        h.model().getDataEntity().set("org", Rows.save("bos_org", "id", 31L));
        // Id 500, org 31 and sourcetype 4 are set on the form before it opens.
        h.model().getDataEntity().set("sourcetype", "4");
        h.open();
        assertTrue(((kd.bos.mvc.base.BaseView) h.view()).isVisible("tracebizvoucher"));
        // Tracing shows ai_bizvoucher as a bill with pk 77, the row whose glvoucherid is the
        // form's id.
        h.itemClick("tbsave", "tracebizvoucher");
        BillShowParameter shown = (BillShowParameter) h.view().getShownForms().get(0);
        assertEquals("ai_bizvoucher", shown.getFormId());
        assertEquals(77L, shown.getPkId());
    }

    @Test
    void numbersBySubmitRuleAndDropsTheRecycledNumberOnSubmit() {
        Rows.reset();
        // Rule r61 for gl_voucher in org 61 has a single visible entry of length 4, so its first
        // number is 0001.
        CodeRuleInfo rule = new CodeRuleInfo();
        rule.setId("r61");
        rule.setBizObjectId("gl_voucher");
        rule.setOrgId(61L);
        CodeRuleEntryInfo seq = new CodeRuleEntryInfo();
        seq.setAttributeType("5");
        seq.setLength(4);
        seq.setVisable(true);
        rule.setRuleEntry(Collections.singletonList(seq));
        rule.getConditionEntry().add(new ConditionEntryInfo("billstatus", "B"));  // numbers submitted vouchers only
        CodeRuleServiceImp.addCodeRule(rule);
        // Registers submitvoucher on gl_voucher as a Submit operation, so invokeOperation can run
        // it.
        OperationHost.op("gl_voucher", "submitvoucher").formOperate(Submit.class);
        FormHost<VoucherEditCodeRule> h = voucherForm(new VoucherEditCodeRule());
        h.model().getDataEntity().set("id", 600L);
        h.model().getDataEntity().set("org", Rows.save("bos_org", "id", 61L));
        // The cache key is the plug-in class name, then _recyclenumber_changeproperty_, then the
        // voucher id 600; a recycled number 0003 is put there before submit.
        String recycled = VoucherEditCodeRule.class.getName() + "_recyclenumber_changeproperty_600";
        h.view().getPageCache().put(recycled, "0003");
        // Submitting removes that key from the page cache.
        h.view().invokeOperation("submitvoucher");
        assertNull(h.view().getPageCache().get(recycled));
        // With status B the rule's condition holds, so save takes the rule's number 0001 and not
        // the dropped 0003.
        h.model().getDataEntity().set("billstatus", "B");
        h.view().invokeOperation("save");
        assertEquals("0001", h.model().getValue("billno"));
    }
}
