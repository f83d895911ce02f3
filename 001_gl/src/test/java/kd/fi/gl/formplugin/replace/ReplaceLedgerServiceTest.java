/*
 * Tests ReplaceLedgerService's updategl action on gl_replaceledger. Vouchers, a voucher template
 * and the template's book-type rows are inserted on the gl route with fixed ids, and the form gets
 * master book type 10 and book type 20. The action is clicked first with no org, which yields a
 * tip, then with org 1. Afterwards book types 10 and 20 are swapped in org 1's rows only.
 */
package kd.fi.gl.formplugin.replace;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.standin.FormHost;
import kd.fi.gl.formplugin.Rows;

/** Job 21: replacing an org's main book type swaps the two book types in the org's data, and only there. */
class ReplaceLedgerServiceTest {
    private static final DBRoute GL = DBRoute.of("gl");

    @Test
    void bookTypesOfTheOrgSwapPlaces() {
        Rows.reset();
        Rows.refs("gl_replaceledger", "masterbooktype", "bd_accountbookstype", "booktype", "bd_accountbookstype", "org.fbasedataid", "bos_org");
        Rows.save("bos_org", "id", 1L, "name", "O1");
        Rows.save("bd_accountbookstype", "id", 10L, "masterid", 10L);
        Rows.save("bd_accountbookstype", "id", 20L, "masterid", 20L);
        // The fixed ids are deleted first so reruns start from the same rows.
        DB.execute(GL, "delete from t_gl_voucher where fid between ? and ?", new Object[] {7701L, 7703L});
        DB.execute(GL, "delete from t_ai_vchbooktypes where fpkid between ? and ?", new Object[] {7701L, 7702L});
        DB.execute(GL, "delete from t_ai_vchtemplate where fid = ?", new Object[] {7701L});
        // Trace: 7701 (org 1, type 10) becomes 20, 7702 (org 1, type 20) becomes 10, and 7703 (org
        // 2, type 10) is untouched, giving [20, 10, 10].
        for (Object[] v : new Object[][] {{7701L, 1L, 10L}, {7702L, 1L, 20L}, {7703L, 2L, 10L}})
            DB.execute(GL, "insert into t_gl_voucher (fid, forgid, fbooktypeid) values (?, ?, ?)", v);
        DB.execute(GL, "insert into t_ai_vchtemplate (fid, forgid, fbooktypeid) values (?, ?, ?)", new Object[] {7701L, 1L, 10L});
        // Both rows belong to template 7701 of org 1 and swap the same way, giving [20, 10].
        for (Object[] r : new Object[][] {{7701L, 7701L, 10L}, {7702L, 7701L, 20L}})
            DB.execute(GL, "insert into t_ai_vchbooktypes (fpkid, fid, fbasedataid) values (?, ?, ?)", r);

        FormHost<ReplaceLedgerService> h = FormHost.of(ReplaceLedgerService.class, "gl_replaceledger");
        h.open();
        h.model().setValue("masterbooktype", 10L);
        h.model().setValue("booktype", 20L);
        h.click("updategl");   // no org
        assertEquals("tip: 组织和账簿不能为空", h.view().getShown().get(0));
        h.model().getDataEntity().getDynamicObjectCollection("org").addNew().set("fbasedataid", Rows.ref("bos_org", 1L));
        h.click("updategl");
        // Index 1 is read because getShown keeps the earlier guard tip at index 0.
        assertEquals("tip: 该组织下账簿替换成功", h.view().getShown().get(1));
        assertEquals("[20, 10, 10]", column("select fbooktypeid from t_gl_voucher where fid between ? and ? order by fid", 7701L, 7703L));
        assertEquals("[20, 10]", column("select fbasedataid from t_ai_vchbooktypes where fpkid between ? and ? order by fpkid", 7701L, 7702L));
    }

    /**
     * Reads the first column as longs in result order and returns the list's string form, for
     * example [20, 10, 10].
     */
    private static String column(String sql, Object... params) {
        return DB.query(GL, sql, params, rs -> {
            List<Long> values = new ArrayList<>();
            while (rs.next()) values.add(rs.getLong(1));
            return values;
        }).toString();
    }
}
