/*
 * Drives the reciprocal log report plugin in two flows. For un-write-off, two written-off records
 * and one log pairing them are stored. A hand-built report row that points at the log is selected,
 * and the unwriteoff operation is confirmed. Each record then gets its balance back and the log is
 * deleted. For write-off-all, a scheme, an ended init state, two open records and the query fields
 * are set. After the confirm, the progress form opens, the cache flag "17isSuccess" turns "true",
 * both records reach status "2" and a manual log is written.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.report.ReportList;
import kd.bos.standin.DataStore;
import kd.bos.standin.FormHost;
import kd.bos.standin.OperationHost;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;

/** Job 24: writing off all records of the query pairs the debit and the credit record; un-writing-off their log gives both their open balances back. */
class ReciprocalWriteOffPluginTest {
    @Test
    void unWriteOffRestoresBothRecords() {
        Rows.reset();
        DBRoute gl = DBRoute.of("gl");
        DB.execute(gl, "delete from t_gl_acccurrent");
        // Makes org and booktype base-data fields, so that setting them by id resolves to the
        // stored org and book type.
        Rows.refs("gl_rpt_reciprocal_log", "org", "bos_org", "booktype", "bd_accountbookstype");
        Rows.save("bos_org", "id", 1L);
        Rows.save("bd_accountbookstype", "id", 7L);
        Rows.save("gl_accountbook", "org", 1L, "bookstype", 7L, "accounttable", 3L);
        record(101L, "100", true);
        record(102L, "-100", true);
        // The log pairs 101 as buyer with 102 as write-off for 100 in both amount fields. This is
        // what un-write-off gives back.
        DynamicObject log = Rows.save("gl_reciprocal_log", "buyerentry", 101L, "writeoffentry", 102L,
                "amount", new BigDecimal("100"), "amountfor", new BigDecimal("100"));

        FormHost<ReciprocalWriteOffPlugin> h = FormHost.of(ReciprocalWriteOffPlugin.class, "gl_rpt_reciprocal_log");
        h.open();
        h.model().setValue("org", 1L);
        h.model().setValue("booktype", 7L);
        // The report row is built by hand: id is record 102, entryid is the log's primary key, and
        // writerid_id is 0. Set as the task result, it fills the list without a report query.
        DynamicObject row = DataStore.newObject("gl_rpt_reciprocal_log_row");
        row.set("id", 102L);
        row.set("entryid", log.getPkValue());
        row.set("writerid_id", 0L);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.add(row);
        ReportList list = h.view().getControl("reportlistap");
        ((ReportListModel) list.getReportModel()).setReportTaskResult(new ReportListModel.ReportTaskResult(rows));
        // Row 0 is selected before the operation, which acts on the selected rows.
        list.selectRows(0);

        h.view().invokeOperation("unwriteoff");
        // The operation first asks for confirmation, and nothing changes until Yes is answered.
        assertEquals("confirm: 确认对选中行进行反核销？", h.view().getShown().get(0));
        h.answer(MessageBoxResult.Yes);
        assertTrue(h.view().getShown().contains("success: 反核销完成。"), h.view().getShown().toString());
        List<Object[]> back = DB.query(gl, "select famountbal, fstatus from t_gl_acccurrent order by fid", rs -> {
            List<Object[]> l = new java.util.ArrayList<>();
            while (rs.next()) {
                l.add(new Object[] {rs.getBigDecimal(1), rs.getString(2)});
            }
            return l;
        });
        // Ordered by fid, index 0 is 101 and index 1 is 102. Each balance equals its amount again,
        // 100 and -100, with status "0".
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) back.get(0)[0]));
        assertEquals(0, new BigDecimal("-100").compareTo((BigDecimal) back.get(1)[0]));
        assertEquals("0", back.get(0)[1]);
        assertEquals("0", back.get(1)[1]);
        assertTrue(DataStore.all("gl_reciprocal_log").isEmpty());
    }

    @Test
    void writeOffAllPairsTheRecordsOfTheQuery() throws Exception {
        Rows.reset();
        DB.execute(DBRoute.of("gl"), "delete from t_gl_acccurrent");
        OperationHost.clear();
        // Same mapping as in the auto write-off test, so the write-off started here runs
        // ReciprocalWriteOffOp.
        OperationHost.register("gl_reci_autowriteoff", "reciprocal_writeoff", kd.fi.gl.reciprocal.ReciprocalWriteOffOp.class);
        Rows.refs("gl_rpt_reciprocal_log", "org", "bos_org", "booktype", "bd_accountbookstype", "accounttable", "bd_accounttable",
                "startperiod", "bd_period", "endperiod", "bd_period");
        DynamicObjectType type = DataStore.type("gl_rpt_reciprocal_log");
        // Only adds the multi-base account property when the report type lacks it, because this
        // type is set up again each time the test runs.
        if (!(type.getProperty("account") instanceof MulBasedataProp)) {
            MulBasedataProp p = new MulBasedataProp("account", null);
            p.setBaseEntityId("bd_accountview");
            p.getRefBaseProp();
            type.addProperty(p);
        }
        Rows.save("bos_org", "id", 1L);
        Rows.save("bd_accountbookstype", "id", 7L);
        Rows.save("bd_accounttable", "id", 3L);
        Rows.save("bd_period", "id", 2024001L);
        Rows.save("gl_accountbook", "org", 1L, "bookstype", 7L, "accounttable", 3L, "enable", "1");
        Rows.save("bd_accountview", "id", 50L, "masterid", 50L, "number", "1122", "name", "AR", "accounttable", 3L);
        // Unlike the auto test, this scheme has no write-off mode and no account collection.
        Rows.save("gl_reciprocal_scheme", "number", "RS01", "useorg", 1L, "accounttable", 3L, "enable", "1");
        DB.execute(DBRoute.of("gl"), "delete from t_gl_reci_init_state");
        // Same ended init state as in the auto test: org 1, book type 7, account 50, period
        // 2024001.
        DB.execute(DBRoute.of("gl"), "insert into t_gl_reci_init_state (fid, forgid, fbooktypeid, faccountid, fendinitperiod, fisendinit)"
                + " values (1, 1, 7, 50, 2024001, '1')");
        record(101L, "100", false);
        record(102L, "-100", false);

        FormHost<ReciprocalWriteOffPlugin> h = FormHost.of(ReciprocalWriteOffPlugin.class, "gl_rpt_reciprocal_log");
        h.open();
        // account is given as an array of ids because the field is multi-base-data. The start and
        // end period are the same, so the query covers one period.
        for (Object[] v : new Object[][] {{"org", 1L}, {"booktype", 7L}, {"accounttable", 3L}, {"account", new Object[] {50L}},
                {"currency", "allcurrency"}, {"startperiod", 2024001L}, {"endperiod", 2024001L}}) {
            h.model().setValue((String) v[0], v[1]);
        }
        h.itemClick("toolbarap", "writeoffall");
        // Yes answers the confirm that writeoffall raises. Without it, no progress form is shown.
        h.answer(MessageBoxResult.Yes);
        // If the progress form is missing, the failure message prints the shown messages.
        assertEquals("gl_reciprocal_progressbar", h.view().getShownForms().get(0).getFormId(), h.view().getShown().toString());
        // "17" joins org 1 and book type 7. The wait lasts at most about 5 s.
        for (int i = 0; i < 250 && CacheHelper.getDistributeCache(CacheModule.writeoff).get("17isSuccess") == null; i++) {
            Thread.sleep(20);
        }
        assertEquals("true", CacheHelper.getDistributeCache(CacheModule.writeoff).get("17isSuccess"));
        assertEquals(Arrays.asList("2", "2"), DB.query(DBRoute.of("gl"), "select fstatus from t_gl_acccurrent order by fid", rs -> {
            List<String> l = new java.util.ArrayList<>();
            while (rs.next()) {
                l.add(rs.getString(1));
            }
            return l;
        }));
        // Written through the report rather than the auto screen, the log's type is "0", not "1".
        assertEquals("0", DataStore.all("gl_reciprocal_log").get(0).getString("writeofftype"));   // a manual write-off
    }

    /** A record, fully written off or open, in the store and in its table. */
    private static void record(long id, String amount, boolean writtenOff) {
        // writtenOff chooses between zero balance with status "2" and an open balance equal to the
        // amount with status "0". For example, record(102, "-100", true) stores amount -100,
        // balance 0, status "2". The store and the table get the same values.
        BigDecimal a = new BigDecimal(amount);
        BigDecimal bal = writtenOff ? BigDecimal.ZERO : a;
        String status = writtenOff ? "2" : "0";
        Rows.save("gl_acccurrent", "id", id, "masterid", id, "org", 1L, "booktype", 7L, "accounttable", 3L, "account", 50L, "period", 2024001L,
                "currency", 5L, "amountfor", a, "amount", a, "amountbalfor", bal, "amountbal", bal, "status", status,
                "uneffectivedate", BalanceTransferUtils.getEndDate());
        DB.execute(DBRoute.of("gl"), "insert into t_gl_acccurrent (fid, fmasterid, famount, famountfor, famountbal, famountbalfor, fstatus)"
                + " values (?, ?, ?, ?, ?, ?, ?)", new Object[] {id, id, a, a, bal, bal, status});
    }
}
