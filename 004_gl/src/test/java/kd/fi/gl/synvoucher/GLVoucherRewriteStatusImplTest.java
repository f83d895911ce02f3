/*
 * Seeds two synchronised voucher rows with fissyn '0', sends the rewrite service an insert, a
 * delete and an empty message, and reads fissyn back by id.
 */
package kd.fi.gl.synvoucher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import org.junit.jupiter.api.Test;

/** Job 13: the voucher service reports back which synchronised vouchers it generated. */
class GLVoucherRewriteStatusImplTest {

    private static final DBRoute GL = DBRoute.of("gl");

    /**
     * Returns the row's fissyn, or null when no row has the id.
     */
    private static String status(long id) {
        return DB.query(GL, "select fissyn from t_gl_syn_voucher where fid = ?", new Object[] {id},
                rs -> rs.next() ? rs.getString(1) : null);
    }

    private static Map<String, Object> data(String action, Object sourceId) {
        Map<String, Object> data = new HashMap<>();
        data.put("action", action);
        data.put("source_id", sourceId);
        return data;
    }

    @Test
    void onlyAnInsertMarksTheSourceAsGenerated() {
        // Deletes the ids first, so the inserts below do not clash with rows left by an earlier
        // run.
        DB.execute(GL, "delete from t_gl_syn_voucher where fid in (?, ?)", new Object[] {9131301L, 9131302L});
        DB.execute(GL, "insert into t_gl_syn_voucher (fid, fissyn) values (?, '0')", new Object[] {9131301L});
        DB.execute(GL, "insert into t_gl_syn_voucher (fid, fissyn) values (?, '0')", new Object[] {9131302L});
        GLVoucherRewriteStatusImpl service = new GLVoucherRewriteStatusImpl();
        // The insert passes its id as text and the delete as a long; only the insert is expected
        // to set fissyn to '1', and the empty map is expected to change nothing and not throw.
        service.rewriteStatusForVoucher(data("INSERT", "9131301"));
        service.rewriteStatusForVoucher(data("DELETE", 9131302L));
        service.rewriteStatusForVoucher(new HashMap<>());
        assertEquals("1", status(9131301L));
        assertEquals("0", status(9131302L));
    }
}
