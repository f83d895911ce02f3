/*
 * Opens stored amortisation schemes and runs their form operations. Generating a voucher for a
 * regular scheme opens a period picker with a close callback. A custom-style scheme with no row
 * for the book's current period is instead stopped with a tip and opens nothing. Saving a scheme
 * whose current period already has a voucher first asks for confirmation, and a Yes answer moves
 * on to the period-ratio check. setUp is a plain static method that each test calls first, not a
 * JUnit hook.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.UserAvatarEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.FormHost;

/** Job 42: a stored amortisation scheme opens; generating its voucher and saving it run the form's checks first. */
class VoucherAmortSchemeEditTest {
    @Test
    void generateAsksForOpenedPeriodOrCustomPeriodRow() {
        setUp();
        Rows.save("gl_openedperiod", "org", 1L, "booktype", 7L, "period", 2024001L);
        FormHost<VoucherAmortSchemeEdit> h = open(scheme("1", "1"));
        h.view().invokeOperation("glcreatevoucher");
        ListShowParameter periods = (ListShowParameter) h.view().getShownForms().get(0);
        assertEquals("bd_period", periods.getBillFormId());
        assertEquals("openedperiod-closecallback", periods.getCloseCallBack().getActionId());

        // a custom-style scheme without a row for the book's current period generates nothing
        FormHost<VoucherAmortSchemeEdit> custom = open(scheme("1", "4"));
        custom.view().invokeOperation("glcreatevoucher");
        assertEquals("tip: 自定义摊销期间不包含会计账簿当前期间", custom.view().getShown().get(0));
        assertTrue(custom.view().getShownForms().isEmpty());
    }

    @Test
    void savingSchemeWithCurrentPeriodVoucherConfirmsThenChecksRatios() {
        setUp();
        // Period 2024003 matches the book's current period stored in setUp.
        Rows.save("bd_period", "id", 2024003L);
        Rows.save("bd_period", "id", 2024004L);
        DynamicObject scheme = scheme("2", "1");
        scheme.set("totalamount", new BigDecimal(1000));
        // 600 and 500 of 1000 give ratios 60 and 50, which sum to 110 and so pass the limit of 100
        // that the tip names.
        for (Object[] p : new Object[][] {{2024003L, 600}, {2024004L, 500}}) {   // the ratios follow the amounts: 60 + 50
            DynamicObject row = scheme.getDynamicObjectCollection("policies").addNew();
            row.set("period", Rows.ref("bd_period", p[0]));
            row.set("amount", new BigDecimal((Integer) p[1]));
        }
        // Saved here because scheme() stored the scheme before these policy rows were added, and
        // open does not save.
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        FormHost<VoucherAmortSchemeEdit> h = open(scheme);
        h.view().invokeOperation("save");
        assertEquals("confirm: 该方案本期已生成凭证，确定继续保存方案？", h.view().getShown().get(0));
        // The Yes answer resumes the save, so the second shown message is the ratio tip, and the
        // page cache key save is left as no.
        h.answer(MessageBoxResult.Yes);
        assertEquals("tip: 摊销期间比例和不能超过100", h.view().getShown().get(1));
        assertEquals("no", h.view().getPageCache().get("save"));
    }

    /**
     * Clears stored rows, maps the scheme's reference fields, and stores org 1, book type 7, user
     * 9 and org 1's book with current period 2024003.
     */
    private static void setUp() {
        Rows.reset();
        Rows.refs("gl_voucheramortacheme", "org", "bos_org", "accountbooks", "bd_accountbookstype", "creator", "bos_user");
        Rows.save("bos_org", "id", 1L);
        Rows.save("bd_accountbookstype", "id", 7L);
        Rows.save("bos_user", "id", 9L);
        for (String entry : new String[] {"targetaccounts", "destaccounts", "policies", "custompolicies"})
            Rows.refs("gl_voucheramortacheme", entry + ".seq", "bos_org");
        Rows.save("gl_accountbook", "org", 1L, "bookstype", 7L, "accounttable", 3L, "curperiod", 2024003L);
    }

    /** A stored scheme of org 1, book type 7 in a status and amortisation style. */
    private static DynamicObject scheme(String status, String amortStyle) {
        return Rows.save("gl_voucheramortacheme", "org", Rows.ref("bos_org", 1L), "accountbooks", Rows.ref("bd_accountbookstype", 7L),
                "creator", Rows.ref("bos_user", 9L), "billno", "VA01", "status", status, "amortstyle", amortStyle);
    }

    /**
     * This open does not save the scheme, so a caller that adds rows after scheme() has to save
     * them first, as the ratio test does.
     */
    private static FormHost<VoucherAmortSchemeEdit> open(DynamicObject scheme) {
        BillShowParameter sp = new BillShowParameter();
        sp.setFormId("gl_voucheramortacheme");
        sp.setPkId(scheme.getPkValue());
        FormHost<VoucherAmortSchemeEdit> h = FormHost.of(new VoucherAmortSchemeEdit(), sp)
                .controls(BasedataEdit.class, "org", "accountbooks", "vouchertype", "startperiod", "cperiod", "period",
                        "targetaccount", "destaccount", "targetcurrency", "destcurrency")
                .control("daterange", new DateRangeEdit()).control("useravatarfield", new UserAvatarEdit()).control("heart", new Label()).control("thumbimg", new Image())
                .entry("targetaccounts", "targetrowid", "targetaccount", "targetassgrp", "plantype", "planamount")
                .entry("destaccounts", "destrowid", "destaccount", "destassgrp", "destratio")
                .entry("policies", "period", "isvouchered", "policiesratio", "amount").entry("custompolicies", "cperiod", "isgenvoucher");
        h.open();
        return h;
    }
}
