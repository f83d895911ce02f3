package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.report.ReportList;
import kd.bos.standin.DataStore;
import kd.bos.standin.FormHost;

/** Job 24: un-writing-off a log of a paired debit and credit record gives both their open balances back. */
class ReciprocalWriteOffPluginTest {
    @Test
    void unWriteOffRestoresBothRecords() {
        Rows.reset();
        DBRoute gl = DBRoute.of("gl");
        DB.execute(gl, "delete from t_gl_acccurrent");
        Rows.refs("gl_rpt_reciprocal_log", "org", "bos_org", "booktype", "bd_accountbookstype");
        Rows.save("bos_org", "id", 1L);
        Rows.save("bd_accountbookstype", "id", 7L);
        Rows.save("gl_accountbook", "org", 1L, "bookstype", 7L, "accounttable", 3L);
        record(101L, "100");
        record(102L, "-100");
        DynamicObject log = Rows.save("gl_reciprocal_log", "buyerentry", 101L, "writeoffentry", 102L,
                "amount", new BigDecimal("100"), "amountfor", new BigDecimal("100"));

        FormHost<ReciprocalWriteOffPlugin> h = FormHost.of(ReciprocalWriteOffPlugin.class, "gl_rpt_reciprocal_log");
        h.open();
        h.model().setValue("org", 1L);
        h.model().setValue("booktype", 7L);
        DynamicObject row = DataStore.newObject("gl_rpt_reciprocal_log_row");
        row.set("id", 102L);
        row.set("entryid", log.getPkValue());
        row.set("writerid_id", 0L);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.add(row);
        ReportList list = h.view().getControl("reportlistap");
        ((ReportListModel) list.getReportModel()).setReportTaskResult(new ReportListModel.ReportTaskResult(rows));
        list.selectRows(0);

        h.view().invokeOperation("unwriteoff");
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
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) back.get(0)[0]));
        assertEquals(0, new BigDecimal("-100").compareTo((BigDecimal) back.get(1)[0]));
        assertEquals("0", back.get(0)[1]);
        assertEquals("0", back.get(1)[1]);
        assertTrue(DataStore.all("gl_reciprocal_log").isEmpty());
    }

    /** A fully written-off record, in the store and in its table. */
    private static void record(long id, String amount) {
        BigDecimal a = new BigDecimal(amount);
        Rows.save("gl_acccurrent", "id", id, "masterid", id, "org", 1L, "booktype", 7L, "accounttable", 3L, "account", 50L,
                "currency", 5L, "amountfor", a, "amount", a, "amountbalfor", BigDecimal.ZERO, "amountbal", BigDecimal.ZERO, "status", "2");
        DB.execute(DBRoute.of("gl"), "insert into t_gl_acccurrent (fid, fmasterid, famount, famountfor, famountbal, famountbalfor, fstatus)"
                + " values (?, ?, ?, ?, 0, 0, '2')", new Object[] {id, id, a, a});
    }
}
