/*
 * Seeds two voucher count log rows, one for voucher 10 marked calculated ('1') and one for voucher
 * 11 not marked ('0'), runs the clean-up task and expects only voucher 11's row to remain.
 */
package kd.fi.gl.formplugin.voucher.count.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Job 50: the scheduled clean-up drops only the voucher count log rows already folded into the totals. */
class VoucherCountLogCleanTaskTest {
    @Test
    void onlyCalculatedLogRowsAreDeleted() {
        DBRoute gl = DBRoute.of("gl");
        // Empties the table first so the check of remaining ids sees only the two rows inserted
        // here.
        DB.execute(gl, "delete from t_gl_vouchercount_log");
        DB.execute(gl, "insert into t_gl_vouchercount_log (fid, fvoucherid, fcount, fcalculated) values (1, 10, 2, '1'), (2, 11, 3, '0')");
        // The task gets an empty parameter map.
        new VoucherCountLogCleanTask().execute(RequestContext.get(), new HashMap<>());
        assertEquals("[11]", DB.query(gl, "select fvoucherid from t_gl_vouchercount_log", rs -> {
            List<Long> ids = new ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
            return ids;
        }).toString());
    }
}
