/*
 * Tests BalanceCarryOverFormPlugin end to end. Basedata sets up account master 50 with two
 * versions split at 2026-02-01, a text dimension f0009 that the newer version must have, and a
 * balance of 80 on the older version. A report view filtered by org and book opens the form with
 * one BalanceCarryOverContext in its contexts parameter. The hosted form gets a value for the
 * added dimension field and ok is invoked. The voucher id returned by the view is then loaded and
 * its two entries checked.
 */
package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.field.TextEdit;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.FormHost;
import kd.fi.gl.balancecarryover.AssistDifferentMsgContext;
import kd.fi.gl.balancecarryover.BalanceCarryOverContext;
import kd.fi.gl.formplugin.Rows;

/** Job 38: the carry-over form opens on the analysis report's org and book; OK submits one voucher moving the balance to the account's current version. */
class BalanceCarryOverFormPluginTest {
    @Test
    void okSubmitsTheCarryOverVoucher() {
        Rows.reset();
        Rows.refs("gl_genvch_carryover", "org", "bos_org");
        // Declaring defaultvouchertype as a reference lets the book's voucher type 9 load as an
        // object, which the vouchertype assertion reads.
        Rows.refs("gl_accountbook", "defaultvouchertype", "gl_vouchertype");
        Rows.save("bos_org", "id", 1L);
        Rows.save("gl_vouchertype", "id", 9L);
        Rows.save("bd_currency", "id", 5L, "number", "CNY", "amtprecision", 2);
        Rows.save("gl_accountbook", "org", 1L, "bookstype", 7L, "defaultvouchertype", Rows.ref("gl_vouchertype", 9L));
        Rows.save("bd_period", "id", 202601L, "enddate", Date.valueOf("2026-01-31"));
        Rows.save("bd_period", "id", 202603L, "enddate", Date.valueOf("2026-03-31"));
        // Version 50 ends and version 51 starts on 2026-02-01: period 202601 (ending 2026-01-31)
        // falls in 50, and search period 202603 (ending 2026-03-31) falls in 51.
        Rows.save("bd_accountview", "id", 50L, "masterid", 50L, "accheck", false, "startdate", Date.valueOf("2020-01-01"), "enddate", Date.valueOf("2026-02-01"));
        Rows.save("bd_accountview", "id", 51L, "masterid", 50L, "accheck", false, "startdate", Date.valueOf("2026-02-01"), "enddate", Date.valueOf("2100-01-01"));
        Rows.save("bd_asstacttype", "id", 81L, "flexfield", "f0009", "valuetype", "3", "name", "备注");   // a text dimension the current version adds
        // Typing A1 for f0009 matches this assist text row, whose group 77 is the assgrp_id
        // expected on the new entry.
        Rows.save("gl_assist_txt", "hg", 77L, "asstype", "f0009", "assval", "A1");
        // Balance 300 has zero quantity and 80 in both original and local currency, both currency
        // 5.
        Rows.save("gl_balance", "id", 300L, "account", 50L, "assgrp", 0L, "currency", 5L, "measureunit", 0L,
                "endqty", BigDecimal.ZERO, "endfor", new BigDecimal("80"), "endlocal", new BigDecimal("80"));

        ReportView report = new ReportView(new ReportShowParameter(), new FormDataModel("gl_balancecarryover_rpt"));
        report.getQueryParam().getFilter().addFilterItem("org", 1L);
        report.getQueryParam().getFilter().addFilterItem("booktype", 7L);
        BalanceCarryOverContext c = new BalanceCarryOverContext();
        // Every id in the context matches a seeded row: balance 300, group 0, org 1, book type 7,
        // master 50 and currency 5 as both original and local currency.
        c.setBalanceId(300L); c.setAssgrpId(0L); c.setOrgId(1L); c.setBookTypeId(7L); c.setAccountMasterId(50L); c.setCurrencyId(5L); c.setLocalCurrencyId(5L);
        c.setPeriodId(202601L); c.setSearchPeriodId(202603L); c.setAssistDifferentMsg(new AssistDifferentMsgContext());
        // Listing f0009 as a must-input assist the current version adds is what makes the plug-in
        // create the f0009 field.
        c.getAssistDifferentMsg().getAddMustInputAssists().add("f0009");
        FormShowParameter sp = new FormShowParameter();
        sp.setFormId("gl_genvch_carryover");
        sp.setCustomParam("contexts", new JSONArray(Collections.singletonList(c)));   // the contexts as the report hands them on (read as objects and as JSON)
        report.showForm(sp);
        FormHost<BalanceCarryOverFormPlugin> h = FormHost.of(new BalanceCarryOverFormPlugin(), sp).control("assistpanel", new Container());
        h.open();
        assertEquals(9L, ((DynamicObject) h.model().getValue("vouchertype")).getLong("id"));
        assertTrue(h.view().getControl("f0009") instanceof TextEdit);   // the field the plug-in adds for the dimension
        h.model().setValue("f0009", "A1");

        h.view().invokeOperation("ok");
        BaseView view = h.view();
        // The shown tips are the failure message, so a validation stop on ok is visible in the
        // test output.
        assertTrue(view.isClosed(), String.valueOf(view.getShown()));
        DynamicObject voucher = BusinessDataServiceHelper.loadSingle(view.getReturnData(), "gl_voucher");
        assertEquals("c", voucher.getString("sourcetype"));
        assertEquals("余额结转", voucher.getString("description"));
        DynamicObjectCollection entries = voucher.getDynamicObjectCollection("entries");
        // The two entries balance to zero: a red debit of -80 on version 50 and a debit of 80 on
        // version 51.
        assertEquals(2, entries.size());
        assertEquals(50L, entries.get(0).getLong("account_id"));   // out of the balance's version (a red debit), into the current one
        assertEquals(0, new BigDecimal("-80").compareTo(entries.get(0).getBigDecimal("debitlocal")), String.valueOf(entries.get(0)));
        assertEquals(51L, entries.get(1).getLong("account_id"));
        assertEquals(77L, entries.get(1).getLong("assgrp_id"));   // with the dimension's value
        assertEquals(0, new BigDecimal("80").compareTo(entries.get(1).getBigDecimal("debitlocal")));
    }
}
