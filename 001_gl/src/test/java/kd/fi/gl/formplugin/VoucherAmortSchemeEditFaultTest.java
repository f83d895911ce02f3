package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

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

/** Faults shown through the amortisation scheme form. */
class VoucherAmortSchemeEditFaultTest {
    /** A plan amount below what has already been amortised is refused (non-custom style compares amortamount). */
    @Test
    void planAmountBelowAmortisedIsRefused() {
        Rows.reset();
        Rows.refs("gl_voucheramortacheme", "org", "bos_org", "accountbooks", "bd_accountbookstype", "creator", "bos_user");
        for (String entry : new String[] {"targetaccounts", "destaccounts", "policies", "custompolicies"})
            Rows.refs("gl_voucheramortacheme", entry + ".seq", "bos_org");
        Rows.save("bos_org", "id", 1L);
        Rows.save("bd_accountbookstype", "id", 7L);
        Rows.save("bos_user", "id", 9L);
        Rows.save("gl_accountbook", "org", 1L, "bookstype", 7L, "accounttable", 3L, "curperiod", 2024003L);
        DynamicObject scheme = Rows.save("gl_voucheramortacheme", "org", Rows.ref("bos_org", 1L), "accountbooks", Rows.ref("bd_accountbookstype", 7L),
                "creator", Rows.ref("bos_user", 9L), "billno", "VA01", "status", "2", "amortstyle", "1",
                "totalamount", new BigDecimal("400.00"), "amortamount", new BigDecimal("300.00"), "planperiod", new BigDecimal(4));
        DynamicObject row = scheme.getDynamicObjectCollection("targetaccounts").addNew();
        row.set("plantype", "0");
        row.set("planamount", new BigDecimal("400.00"));
        row.set("rate", BigDecimal.ONE);
        row.set("targetlocal", new BigDecimal("400.00"));
        SaveServiceHelper.save(new DynamicObject[] {scheme});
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
        h.model().setValue("planamount", new BigDecimal("200.00"), 0);
        assertEquals("[tip: 待摊金额不能小于已摊销金额。]", String.valueOf(h.view().getShown()));
        assertEquals(0, new BigDecimal("400.00").compareTo((BigDecimal) h.model().getValue("planamount", 0)));
        assertEquals(0, new BigDecimal("400.00").compareTo((BigDecimal) h.model().getValue("totalamount")));
    }
}
