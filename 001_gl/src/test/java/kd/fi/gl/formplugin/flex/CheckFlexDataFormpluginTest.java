/*
 * Tests the check that finds cash-account voucher entries carrying a main cash-flow item on the
 * gl_checkflexdata form. Entries are written straight into t_gl_voucherentry on the fi route, and
 * accounts are seeded as basedata. The toolbar item runs twice: first with no orgs or periods, to
 * hit the guard tip, then with both filled, to populate entryentity. Each result row's assvals
 * joins the voucher id and the entry id with an underscore.
 */
package kd.fi.gl.formplugin.flex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.standin.FormHost;
import kd.fi.gl.formplugin.Rows;

/** Job 51: the data-check form lists voucher entries of cash accounts that carry a main cash-flow item, in the chosen orgs and periods. */
class CheckFlexDataFormpluginTest {
    @Test
    void cashAccountEntriesWithMainCashFlowAreListed() {
        Rows.reset();
        Rows.refs(FORM, "orgs.fbasedataid", "bos_org", "periods.fbasedataid", "bd_period");
        Rows.save("bos_org", "id", 1L);
        Rows.save("bd_period", "id", 2024003L);
        Rows.save("bd_accountview", "id", 9151001L, "iscash", true, "isleaf", true);
        Rows.save("bd_accountview", "id", 9151002L, "iscash", false, "isleaf", true);
        DBRoute fi = DBRoute.of("fi");
        // Clearing the fixed entry ids before inserting lets the test run again; the same delete
        // at the end keeps these rows from leaking into other tests.
        DB.execute(fi, "delete from t_gl_voucherentry where fentryid between ? and ?", new Object[] {9151L, 9154L});
        // Entry 9151 qualifies (cash leaf account 9151001, item 70), 9152 has item 0, 9153 uses
        // the non-cash account 9151002, and 9154 qualifies with item 71, giving 801_9151 and
        // 803_9154.
        for (Object[] e : new Object[][] {{9151L, 801L, 9151001L, 70L}, {9152L, 801L, 9151001L, 0L}, {9153L, 802L, 9151002L, 70L}, {9154L, 803L, 9151001L, 71L}})
            DB.execute(fi, "insert into t_gl_voucherentry (fentryid, fid, forgid, fperiodid, faccountid, fmaincfitemid) values (?, ?, ?, ?, ?, ?)",
                    new Object[] {e[0], e[1], 1L, 2024003L, e[2], e[3]});
        FormHost<CheckFlexDataFormplugin> h = FormHost.of(CheckFlexDataFormplugin.class, FORM)
                .controls(ProgressBar.class, "progressbarap", "progressbarapcashflow").control("orgs", new MulBasedataEdit()).control("voucherchecktype", new kd.bos.form.field.ComboEdit()).entry("entryentity", "assvals");
        h.open();
        h.itemClick("toolbarap", "checkcashacchasmaincf");
        // The first click has empty orgs and periods, so only the tip is shown and no entries are
        // listed.
        assertEquals("tip: org and period not null", h.view().getShown().get(0));
        h.model().getDataEntity().getDynamicObjectCollection("orgs").addNew().set("fbasedataid", Rows.ref("bos_org", 1L));
        h.model().getDataEntity().getDynamicObjectCollection("periods").addNew().set("fbasedataid", Rows.ref("bd_period", 2024003L));
        h.itemClick("toolbarap", "checkcashacchasmaincf");
        // The rows are sorted before comparing, so the assertion does not depend on the order in
        // which the check fills the entity.
        assertEquals("[801_9151, 803_9154]", h.model().getEntryEntity("entryentity").stream().map(r -> r.getString("assvals")).sorted()
                .collect(Collectors.toList()).toString());
        DB.execute(fi, "delete from t_gl_voucherentry where fentryid between ? and ?", new Object[] {9151L, 9154L});
    }

    private static final String FORM = "gl_checkflexdata";
}
