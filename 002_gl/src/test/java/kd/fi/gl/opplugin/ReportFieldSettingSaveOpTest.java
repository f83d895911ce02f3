/*
 * Checks that saving a report field setting rewrites the stored field rows for its form, and that
 * bad entries block the whole save. Each case empties t_gl_report_field_seting and registers
 * ReportFieldSettingSaveOp with persistence mode NONE. It then builds a setting with setting(),
 * runs "save" through OpKit.run and reads the table back with rows().
 */
package kd.fi.gl.opplugin;

import static kd.fi.gl.OpKit.msgs;
import static kd.fi.gl.OpKit.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.OperationHost;
import kd.fi.gl.OpKit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 52: saving a report's custom display and filter fields into t_gl_report_field_seting. */
class ReportFieldSettingSaveOpTest {

    @BeforeEach
    void setUp() {
        OpKit.reset();
        // rows() reads every row of the subsidiary ledger form, so rows left behind by an earlier
        // case would change the expected list.
        DB.execute(DBRoute.of("gl"), "delete from t_gl_report_field_seting");
        OperationHost.register("gl_report_field_seting", "save", ReportFieldSettingSaveOp.class).persist(OperationHost.Persist.NONE);
    }

    /**
     * Builds an unsaved setting for the subsidiary ledger form. It has one display entry per
     * argument, shown as its own text and marked non-system, and always exactly one filter entry
     * for org, marked as system.
     */
    private static DynamicObject setting(String... displays) {
        DynamicObject s = BusinessDataServiceHelper.newDynamicObject("gl_report_field_seting");
        s.set("formid", "gl_rpt_subsidiaryledger");
        for (String d : displays) {
            DynamicObject row = s.getDynamicObjectCollection("displayentryentity").addNew();
            row.set("displaycombofield", d);
            row.set("displaytextfield", d + " text");
            row.set("displayissys", "0");
            // seq comes from the entry count taken after addNew, so the displays are numbered 1,
            // 2, 3 in argument order.
            row.set("seq", s.getDynamicObjectCollection("displayentryentity").size());
        }
        DynamicObject f = s.getDynamicObjectCollection("filterentryentity").addNew();
        f.set("filtercombofield", "org");
        f.set("filtertextfield", "org text");
        f.set("filterissys", "1");
        return s;
    }

    /**
     * Returns each row as "type:field", sorted by type and then field, for example "1:zzcode". In
     * these asserts display rows carry type 1 and the org filter carries type 2.
     */
    private static List<String> rows() {
        return DB.query(DBRoute.of("gl"), "select ftype, ffield from t_gl_report_field_seting where fformid = ? order by ftype, ffield",
                new Object[] {"gl_rpt_subsidiaryledger"}, rs -> {
                    List<String> l = new ArrayList<>();
                    while (rs.next()) {
                        l.add(rs.getString(1) + ":" + rs.getString(2));
                    }
                    return l;
                });
    }

    @Test
    void saveReplacesTheFormsFieldRows() {
        assertTrue(run("save", "gl_report_field_seting", setting("amount", "zzcode")).isSuccess());
        // The second save has only zzcode, and the expected list no longer holds amount. So a save
        // replaces the form's earlier rows rather than adding to them.
        assertTrue(run("save", "gl_report_field_seting", setting("zzcode")).isSuccess());
        assertEquals("[1:zzcode, 2:org]", rows().toString());
    }

    @Test
    void emptyOrRepeatedFieldsAreRefusedAndNothingIsWritten() {
        // Row 2 is blank and zzcode appears twice, and both messages must appear in one result.
        // The checks therefore report every problem in the setting instead of stopping at the
        // first.
        String m = msgs(run("save", "gl_report_field_seting", setting("zzcode", "", "zzcode")));
        assertTrue(m.contains("显示字段：第2行字段未填写") && m.contains("字段重复"), m);
        // Nothing is written even for the valid zzcode row, so a refused setting leaves the table
        // untouched.
        assertTrue(rows().isEmpty());
    }
}
