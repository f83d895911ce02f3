/*
 * Drives the amortisation scheme edit form into its refusal messages. Each test stores a scheme in
 * progress for org 1 and book type 7 and adds entry rows. It then opens the scheme by primary key,
 * with every control and entry column the plugin touches registered. The first test changes a plan
 * amount through the model and expects the change rolled back, while the other two save and expect
 * a tip. setUp runs before each test to clear the rows and store the org, book type, user and the
 * org's book with its current period.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.UserAvatarEdit;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.FormHost;

/** Faults shown through the amortisation scheme form: the checks on what has already been amortised. */
class VoucherAmortSchemeEditFaultTest {
    @BeforeEach
    void setUp() {
        Rows.reset();
        Rows.refs("gl_voucheramortacheme", "org", "bos_org", "accountbooks", "bd_accountbookstype", "creator", "bos_user");
        // The seq of each of the four entries is mapped in the same pair form used for the header
        // fields above.
        for (String entry : new String[] {"targetaccounts", "destaccounts", "policies", "custompolicies"})
            Rows.refs("gl_voucheramortacheme", entry + ".seq", "bos_org");
        Rows.save("bos_org", "id", 1L);
        Rows.save("bd_accountbookstype", "id", 7L);
        Rows.save("bos_user", "id", 9L);
        // No bd_period rows are stored here; the date test adds the two it needs.
        Rows.save("gl_accountbook", "org", 1L, "bookstype", 7L, "accounttable", 3L, "curperiod", 2024003L);
    }

    /** A plan amount below what has already been amortised is refused (non-custom styles compare amortamount). */
    @Test
    void planAmountBelowAmortisedIsRefused() {
        DynamicObject scheme = scheme("1");
        scheme.set("totalamount", new BigDecimal("400.00"));
        scheme.set("amortamount", new BigDecimal("300.00"));
        scheme.set("planperiod", new BigDecimal(4));
        DynamicObject row = scheme.getDynamicObjectCollection("targetaccounts").addNew();
        row.set("plantype", "0");
        row.set("planamount", new BigDecimal("400.00"));
        row.set("rate", BigDecimal.ONE);
        row.set("targetlocal", new BigDecimal("400.00"));
        FormHost<VoucherAmortSchemeEdit> h = open(scheme);
        // 200 is below the 300 already amortised, so the form shows the tip and puts 400 back on
        // the row; totalamount stays 400, so the refused value never reached the total.
        h.model().setValue("planamount", new BigDecimal("200.00"), 0);
        assertEquals("[tip: 待摊金额不能小于已摊销金额。]", String.valueOf(h.view().getShown()));
        assertEquals(0, new BigDecimal("400.00").compareTo((BigDecimal) h.model().getValue("planamount", 0)));
        assertEquals(0, new BigDecimal("400.00").compareTo((BigDecimal) h.model().getValue("totalamount")));
    }

    /** A date-style scheme in progress may not end before the last day of its last amortised period. */
    @Test
    void endDateBeforeLastAmortisedPeriodIsRefused() {
        Rows.save("bd_period", "id", 2024001L, "begindate", Date.valueOf("2024-01-01"), "enddate", Date.valueOf("2024-01-31"));
        Rows.save("bd_period", "id", 2024002L, "begindate", Date.valueOf("2024-02-01"), "enddate", Date.valueOf("2024-02-29"));
        DynamicObject scheme = scheme("3");
        scheme.set("begindate", Date.valueOf("2024-01-01"));
        // The end date falls before the end of the second policy period, which counts as already
        // amortised.
        scheme.set("enddate", Date.valueOf("2024-02-15"));   // inside February, amortised already
        scheme.set("totalamount", new BigDecimal(300));
        for (long period : new long[] {2024001L, 2024002L}) {
            DynamicObject p = scheme.getDynamicObjectCollection("policies").addNew();
            p.set("period", Rows.ref("bd_period", period));
            p.set("amount", new BigDecimal(100));
        }
        FormHost<VoucherAmortSchemeEdit> h = open(scheme);
        h.view().invokeOperation("save");
        assertEquals("[tip: 进行中的方案结束日期不能早于已摊销期间最后一天。]", String.valueOf(h.view().getShown()));
    }

    /** Two amortised rows of the same account and currency, neither with dimensions, are the same row: saving is refused. */
    @Test
    void sameAccountRowsWithoutDimensionsAreRefused() {
        Rows.save("bd_accountview", "id", 11L, "number", "1801");
        Rows.save("bd_currency", "id", 5L, "number", "CNY");
        DynamicObject scheme = scheme("1");
        scheme.set("totalamount", new BigDecimal(300));
        // Rows T0 and T1 share account 11 and currency 5 and differ only in amount, 100 and 200;
        // with no targetassgrp set, the check treats them as the same row and reports them as rows
        // 1 and 2.
        for (int i = 0; i < 2; i++) {
            DynamicObject row = scheme.getDynamicObjectCollection("targetaccounts").addNew();
            row.set("targetrowid", "T" + i);
            row.set("targetaccount", Rows.ref("bd_accountview", 11L));
            row.set("targetcurrency", Rows.ref("bd_currency", 5L));
            row.set("planamount", new BigDecimal(100 + i * 100));
            row.set("plandirection", "1");
            row.set("plantype", "0");
        }
        FormHost<VoucherAmortSchemeEdit> h = open(scheme);
        h.view().invokeOperation("save");
        assertEquals("[tip: 待摊科目第1行与第2行科目币别及核算维度设置相同，请重新设置]", String.valueOf(h.view().getShown()));
    }

    /** A stored scheme of org 1, book type 7, in progress, in an amortisation style. */
    private static DynamicObject scheme(String amortStyle) {
        return Rows.save("gl_voucheramortacheme", "org", Rows.ref("bos_org", 1L), "accountbooks", Rows.ref("bd_accountbookstype", 7L),
                "creator", Rows.ref("bos_user", 9L), "billno", "VA01", "status", "2", "amortstyle", amortStyle);
    }

    private static FormHost<VoucherAmortSchemeEdit> open(DynamicObject scheme) {
        // Saves again so that fields and rows set after scheme() reach storage before the form
        // loads the scheme by primary key.
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        BillShowParameter sp = new BillShowParameter();
        sp.setFormId("gl_voucheramortacheme");
        sp.setPkId(scheme.getPkValue());
        // Each control and entry column listed is handed to the host before opening, and each
        // entry call names the columns that grid holds.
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
