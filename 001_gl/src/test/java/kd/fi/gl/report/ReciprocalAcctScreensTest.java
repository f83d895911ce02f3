/*
 * Checks the reciprocal account query's screens on one fixture. data() builds the ReportData book,
 * a receivable account, an opening state ended in P2, and two current-account records in P2 whose
 * vouchers V1 and V2 are joined by one write-off log. Each test calls data() first, because book()
 * empties the store. The search and light-analysis tests then apply filter() before searching. The
 * search test drives the report list and the toolbar, the analysis test reads rows back through
 * the Qing provider by page id, and the last test lists gl_acccurrent through the voucher
 * business-number list.
 */
package kd.fi.gl.report;

import static kd.fi.gl.report.ReportData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.qing.QingData;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.FormHost;
import kd.fi.gl.formplugin.Rows;
import kd.fi.gl.formplugin.voucher.VoucherBizNumberList;
import kd.fi.gl.report.qing.ReciprocalQingDataProvider;
import org.junit.jupiter.api.Test;

/** Job 25: the reciprocal account query's screens: its form plug-ins on the search, the business-number list and the light-analysis report. */
public class ReciprocalAcctScreensTest {
    /**
     * Keys of the two current-account records saved by data(); the search test compares a with the
     * custom parameter of the log form it opens.
     */
    private long a, b;

    /** Two records of account 1122 in Feb: V1's (100, 40 open) written off by V2's (-60); opening ended in Feb. */
    private void data() {
        // book() resets the store and the thread cache, so nothing saved by an earlier test is
        // left.
        book();
        account(13L, "1122", "Receivable", "1");
        // The org parameter is saved before any screen opens, so each screen reads false.
        kd.bos.servicehelper.parameter.SystemParamServiceHelper.saveParameter(ORG, "showfullname", false);
        Rows.save("gl_reci_init_state", "org", ORG, "booktype", BOOKTYPE, "account", 13L, "isendinit", "1", "endinitperiod", P1);
        // Clears every opening-state row of org 1 in the gl route, so after the raw insert the
        // only row left there ends in P2, not in the P1 saved just above.
        kd.bos.db.DB.execute(kd.bos.db.DBRoute.of("gl"), "delete from t_gl_reci_init_state where forgid = 1");
        // The values are org 1, book type 2 and account 13, matching ORG, BOOKTYPE and the account
        // above, with the ended flag '1'.
        kd.bos.db.DB.execute(kd.bos.db.DBRoute.of("gl"), "insert into t_gl_reci_init_state (fid, forgid, fbooktypeid, faccountid, fendinitperiod, fisendinit)"
                + " values (7251, 1, 2, 13, " + P2 + ", '1')");
        // V1 debits 100; its record keeps 40 open, that is 100 less the 60 written off.
        a = record(voucher("V1", 100, 0), 100, 40);
        // V2 credits 60; its record is -60 with nothing left open.
        b = record(voucher("V2", 0, 60), -60, 0);
        // The log joins buyer record a to write-off record b for 60 in P2; this row is what pairs
        // V1 with V2 on every screen.
        Rows.save("gl_reciprocal_log", "org", ORG, "booktype", BOOKTYPE, "period", P2, "account", 13L, "currency", CNY, "amount", BigDecimal.valueOf(60),
                "buyerentry", a, "writeoffentry", b);
    }

    /**
     * Only P2, all currencies and account 13 are queried; the account goes in as an array because
     * ReportData.open makes it a multi-select field.
     */
    private static void filter(FormHost<?> h) {
        h.model().setValue("startperiod", ref("bd_period", P2));
        h.model().setValue("endperiod", ref("bd_period", P2));
        h.model().setValue("currency", "allcurrency");
        h.model().setValue("account", new Object[]{13L});
    }

    @Test
    void searchShowsEachRecordsVoucherAndTheVouchersItWasWrittenOffWith() {
        data();
        // The two extra plug-ins are bound after ReciprocalAcctVerifyPlugin in this order, and the
        // query data plug-in is set once the form has opened.
        FormHost<?> h = open(ReciprocalAcctVerifyPlugin.class, new IFormPlugin[]{new ReciprocalAcctFormRpt(), new ReciprocalRptFilterPlugin()},
                "gl_reciprocal_acct_report", new ReciprocalAcctQueryRpt(), "issupvir", false, "currency", "allcurrency");
        // The currency combo offers CNY's id 9 first and then allcurrency, joined here with
        // commas.
        assertEquals("9,allcurrency", ((ComboEdit) h.view().getControl("currency")).getComboItems().stream().map(c -> c.getValue())
                .reduce((x, y) -> x + "," + y).get());
        assertEquals(P3, h.model().getDataEntity().getLong("startperiod.id"));   // the current period, not before the first ended opening (P2)
        filter(h);
        assertTrue(view(h).search(), String.valueOf(h.view().getShown()));
        // Each column holds the two records and then the total row: the voucher numbers swap
        // between the two columns, so each record shows its counterpart, and only the total row
        // has no voucher.
        assertEquals("V1,V2,null|V2,V1,null|Receivable,Receivable,合计", col(h, "voucherno") + "|" + col(h, "writeoffvoucherno") + "|" + col(h, "accountname"));
        // With two rows selected, navlog only shows the tip asserted below; the single-row click
        // that follows opens a form and adds no message.
        view(h).getReportList().selectRows(new int[] {0, 1}, 0);
        h.itemClick("toolbarap", "navlog");
        view(h).getReportList().selectRows(0);   // the write-off log of one record
        h.itemClick("toolbarap", "navlog");
        assertEquals("[tip: 请选择一行联查核销日志。]", String.valueOf(h.view().getShown()));
        // The last shown form is the log opened by the single-row click.
        kd.bos.form.FormShowParameter log = h.view().getShownForms().get(h.view().getShownForms().size() - 1);
        // Row 0 is V1's record, so the log form receives record a's key as acccurrent.
        assertEquals("gl_rpt_reciprocal_log|" + a, log.getFormId() + "|" + log.getCustomParam("acccurrent"));
    }

    @Test
    void lightAnalysisFetchesTheQueriedRecordsWithTheirWriteOffVouchers() {
        data();
        // Opened with no data plug-in; its search only keeps the query parameter for the analysis.
        FormHost<ReciprocalQingFormRpt> h = open(ReciprocalQingFormRpt.class, "gl_reciprocal_qing", null, "issupvir", false, "currency", "allcurrency");
        // The frame control is registered under the key the form uses, before the search.
        h.control("qinganalysisap", new kd.bos.form.control.IFrame());
        filter(h);
        assertTrue(view(h).search(), String.valueOf(h.view().getShown()));   // the query's parameter kept for the analysis frame
        ReciprocalQingDataProvider qing = new ReciprocalQingDataProvider();
        qing.setView(h.view());   // the provider of the report page
        // getMeta runs for the same page id before getData reads the rows.
        qing.getMeta(h.view().getPageId());
        QingData data = qing.getData(h.view().getPageId(), 1, 100);
        // The data index maps each field name to its position in a row array.
        int no = data.getDataindex().get("voucherno"), off = data.getDataindex().get("writeoffvoucherno");
        // Two rows with no total row, each record with the voucher it was written off against.
        assertEquals("[V1|V2, V2|V1]", data.getRows().stream().map(r -> r[no] + "|" + r[off]).collect(java.util.stream.Collectors.toList()).toString());
    }

    @Test
    void businessNumberListShowsTheRecordsVouchers() {
        data();
        // A list rather than a report, so the host is built directly and not through
        // ReportData.open.
        FormHost<VoucherBizNumberList> h = FormHost.of(VoucherBizNumberList.class, "gl_acccurrent");
        h.open();
        DynamicObjectCollection rows = h.listData("id, voucherid, voucherentry, amountbal, account.dc", 0, 50);
        // V2's entry credits 60 and V1's debits 100, matching voucher() as data() called it.
        assertEquals("[V2|0|60, V1|100|0]", rows.stream().map(r -> r.getString("billno") + "|" + r.getBigDecimal("debitlocal").intValue() + "|"
                + r.getBigDecimal("creditlocal").intValue()).collect(java.util.stream.Collectors.toList()).toString());
    }

    /**
     * Saves a checked (status C) voucher in P2, adds one entry on account 13, and saves it again
     * with the entry; "V1" hashes to 2715 and "V2" to 2716, so V2's booked date is one second
     * later.
     */
    private static long voucher(String no, int debit, int credit) {
        DynamicObject v = Rows.save("gl_voucher", "billno", no, "org", ORG, "booktype", BOOKTYPE, "period", P2, "billstatus", "C", "bookeddate",
                new java.util.Date(no.hashCode() * 1000L));
        DynamicObject e = v.getDynamicObjectCollection("entries").addNew();
        e.set("account", 13L);
        e.set("debitlocal", BigDecimal.valueOf(debit));
        e.set("creditlocal", BigDecimal.valueOf(credit));
        SaveServiceHelper.save(new DynamicObject[] {v});
        return (Long) v.getPkValue();
    }

    /**
     * Saves a CNY record on account 13 in P2 that points at the first entry of the given voucher;
     * both of its dates use the voucher's key as milliseconds.
     */
    private static long record(long voucher, int amount, int bal) {
        DynamicObject v = Rows.ref("gl_voucher", voucher);
        return (Long) Rows.save("gl_acccurrent", "org", ORG, "booktype", BOOKTYPE, "accounttable", TABLE, "period", P2, "account", 13L, "currency", CNY,
                "assgrp", 0L, "amountfor", BigDecimal.valueOf(amount), "amountbalfor", BigDecimal.valueOf(bal), "bizdate", new java.util.Date(voucher),
                "bookeddate", new java.util.Date(voucher), "voucherid", voucher, "voucherentry",
                v.getDynamicObjectCollection("entries").get(0).getPkValue(), "description", "r").getPkValue();
    }
}
