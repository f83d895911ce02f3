/*
 * Exercises the assist balance report twice on a fresh book. The first run searches successfully,
 * then clears the start period and expects a refusal with a tip. The second run makes the search
 * find one customer balance. It then hands the page id and the serialised query parameters to the
 * export-all task, whose scheduler record must carry a download link.
 */
package kd.fi.gl.report;

import static kd.fi.gl.report.ReportData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.HashSet;

import kd.bos.entity.report.FilterItemInfo;
import kd.bos.standin.FormHost;
import kd.fi.gl.formplugin.Rows;
import kd.fi.gl.report.assistbalance.AssistBalQueryRpt;
import org.junit.jupiter.api.Test;

/** Job 34: the assist balance report as the host opens and searches it, and exports all its rows in the background. */
public class AssistBalFormRptTest {
    @Test
    void searchesTheBookOrRefusesWithoutPeriod() {
        book();
        FormHost<AssistBalFormRpt> h = open(AssistBalFormRpt.class, "gl_rpt_assistbalance", null, "issupvir", false);
        view(h).setDataPlugin(new AssistBalQueryRpt());
        assertTrue(view(h).search(), String.valueOf(h.view().getShown()));
        // Clearing the start period makes the next search fail, showing only the start period tip.
        h.model().setValue("startperiod", null);
        assertFalse(view(h).search());
        assertEquals("[tip: 请选择开始期间。]", String.valueOf(h.view().getShown()));
    }

    /** The background export of all rows, run by the scheduler for the searched page, leaves a download or says there is nothing. */
    @Test
    void theExportAllTaskWritesTheSearchedRows() {
        book();
        account(13L, "112201", "Customer", "1");   // an account with the customer dimension, a balance of customer Alpha
        kd.bos.db.DBRoute gl = kd.bos.db.DBRoute.of("gl");
        // The deletes run first so the inserts cannot clash with rows already stored for account
        // 13 or its entry 131.
        kd.bos.db.DB.execute(gl, "delete from t_bd_account where fid = 13");
        kd.bos.db.DB.execute(gl, "delete from t_bd_accountasstactitem where fentryid = 131");
        // Account 13 is written straight into the gl tables, with a wide start and end date and
        // its assist item 401, so the search's account query can find it.
        kd.bos.db.DB.execute(gl, "insert into t_bd_account (fid, fmasterid, fnumber, faccounttableid, fctrlstrategy, fstatus, fstartdate, fenddate)"
                + " values (13, 13, '112201', 3, '5', 'C', '1970-01-01', '2100-01-01')");
        kd.bos.db.DB.execute(gl, "insert into t_bd_accountasstactitem (fentryid, fid, fasstactitemid) values (131, 13, 401)");
        Rows.save("bd_asstacttype", "id", 401L, "number", "customer", "name", "Customer", "flexfield", "f0001", "valuesource", "bd_customer", "valuetype", "1");
        Rows.save("bd_customer", "id", 601L, "masterid", 601L, "number", "C1", "name", "Alpha");
        // Assist group 501 links flex field f0001 to customer 601, Alpha, and the balance row
        // below uses 501 as its assgrp.
        Rows.save("gl_assist_bd", "hg", 501L, "asstype", "f0001", "assval", 601L);
        BigDecimal z = BigDecimal.ZERO, d = BigDecimal.TEN;
        // A single balance, 10 local and 10 foreign debit on account 13 in CNY from P1 and open up
        // to MAX, gives the search its row.
        Rows.save("gl_balance", "org", ORG, "booktype", BOOKTYPE, "accounttable", TABLE, "account", 13L, "currency", CNY, "assgrp", 501L,
                "measureunit", 0L, "period", P1, "endperiod", MAX, "beginlocal", z, "beginfor", z, "debitlocal", d, "debitfor", d, "creditlocal", z,
                "creditfor", z, "yeardebitlocal", d, "yeardebitfor", d, "yearcreditlocal", z, "yearcreditfor", z, "endlocal", d, "endfor", d,
                "beginqty", z, "debitqty", z, "creditqty", z, "yeardebitqty", z, "yearcreditqty", z, "endqty", z, "count", 1);
        FormHost<AssistBalFormRpt> h = open(AssistBalFormRpt.class, "gl_rpt_assistbalance", null, "issupvir", false);
        view(h).setDataPlugin(new AssistBalQueryRpt());
        // Adds the f0001 dimension to the query's flex filter with an empty value set; the search
        // must still return rows.
        view(h).getQueryParam().getFilter().getFlexFilterItems().add(new FilterItemInfo("f0001", new HashSet<>(), "in"));
        assertTrue(view(h).search(), String.valueOf(h.view().getShown()));
        assertTrue(view(h).getReportList().getReportModel().getRowCount() > 0);
        // The task is run directly in this thread with id t1, under which the scheduler keeps its
        // record.
        kd.fi.gl.report.assistbalance.export.AssistBalReportExportAllTask task = new kd.fi.gl.report.assistbalance.export.AssistBalReportExportAllTask();
        task.setTaskId("t1");
        java.util.Map<String, Object> args = new java.util.HashMap<>();
        args.put("parentpageid", h.view().getPageId());
        // The task gets the searched page's id and its query parameters, serialised to Base64,
        // under these two keys.
        args.put("queryparam", kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(view(h).getQueryParam()));
        task.execute(kd.bos.context.RequestContext.get(), args);
        String data = kd.bos.schedule.executor.ExecutorService.getInstance().task("t1").getData();
        // The record's data must name a downloadurl, which is what the export leaves when it
        // writes rows.
        assertTrue(data.contains("downloadurl"), data);
    }
}
