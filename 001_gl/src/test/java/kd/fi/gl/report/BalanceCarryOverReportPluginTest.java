/*
 * Drives the balance carry-over report through the form host and calls its genvoucher operation
 * twice on the same two rows. It registers the period and account-table references, opens the
 * report, sets its start period and account table, and loads two balance rows straight into the
 * report list model. Selecting both rows must give a refusal tip. Selecting only the second row
 * must open the carry-over voucher form with a context built from that row and the chosen period.
 * Closing that form with a value must then open the voucher form.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.report.ReportList;
import kd.bos.standin.DataStore;
import kd.bos.standin.FormHost;
import kd.fi.gl.formplugin.Rows;
import kd.fi.gl.balancecarryover.BalanceCarryOverContext;

/** Job 38: balance rows picked in the carry-over analysis go to the voucher form; cash and P&L rows cannot share one voucher. */
class BalanceCarryOverReportPluginTest {
    @Test
    void selectedBalancesGoToTheCarryOverVoucher() {
        // Clears rows saved by earlier tests, so only the rows saved below exist.
        Rows.reset();
        // Tells the form which base-data entities the startperiod and accounttable fields point
        // to, so setValue with a bare id can resolve them.
        Rows.refs("gl_balancecarryover_rpt", "startperiod", "bd_period", "accounttable", "bd_accounttable");
        Rows.save("bd_period", "id", 2024003L);
        Rows.save("bd_accounttable", "id", 3L);
        FormHost<BalanceCarryOverReportPlugin> h = FormHost.of(BalanceCarryOverReportPlugin.class, "gl_balancecarryover_rpt")
                .control("startperiod", new BasedataEdit());
        h.open();
        h.model().setValue("startperiod", 2024003L);
        h.model().setValue("accounttable", 3L);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        // The two accounts differ in both the cash flag and pltype, so selecting both mixes kinds
        // of account and must be refused.
        rows.add(row(1L, account(50L, true, "0")));
        rows.add(row(2L, account(60L, false, "1")));
        ReportList list = h.view().getControl("reportlistap");
        ((ReportListModel) list.getReportModel()).setReportTaskResult(new ReportListModel.ReportTaskResult(rows));

        list.selectRows(new int[] {0, 1}, 0);
        h.view().invokeOperation("genvoucher");
        assertEquals("tip: 为保证现金流量表的准确性，现金和非现金科目、损益和非损益科目不可以生成一张余额结转凭证，请重新勾选后再试。", h.view().getShown().get(0));

        // Only row index 1 (account 60) stays selected, so the selection no longer mixes kinds and
        // the voucher form opens.
        list.selectRows(new int[] {1}, 1);
        h.view().invokeOperation("genvoucher");
        FormShowParameter form = h.view().getShownForms().get(0);
        assertEquals("gl_genvch_carryover", form.getFormId());
        // The first context comes from the selected row's account, masterid 60, and from the start
        // period set above.
        List<BalanceCarryOverContext> contexts = form.getCustomParam("contexts");
        assertEquals(60L, contexts.get(0).getAccountMasterId());
        assertEquals(2024003L, contexts.get(0).getSearchPeriodId());
        // compareTo is used rather than equals, so an 80 held at another scale still passes.
        assertEquals(0, new BigDecimal("80").compareTo(contexts.get(0).getDebitLocal()));

        // Closing child form 0 with a returned value makes the report open the voucher form, which
        // becomes the second shown form.
        h.closeChild(0, 9001L);
        assertEquals("gl_voucher", h.view().getShownForms().get(1).getFormId());
    }

    /**
     * id and masterid are set equal, so the context's account master id is the id passed here.
     */
    private static DynamicObject account(long id, boolean cash, String pltype) {
        DynamicObject a = DataStore.newObject("bd_accountview");
        a.set("id", id);
        a.set("masterid", id);
        a.set("iscash", cash);
        a.set("pltype", pltype);
        return a;
    }

    /**
     * Every row carries a local debit of 80, the amount checked on the context.
     */
    private static DynamicObject row(long id, DynamicObject account) {
        DynamicObject r = DataStore.newObject("gl_balancecarryover_row");
        r.set("id", id);
        r.set("accountnumber", account);
        r.set("debitlocal", new BigDecimal("80"));
        return r;
    }
}
