package kd.fi.gl.accountref.handler;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.fi.gl.accountref.constant.AbstractBalData;
import kd.fi.gl.accountref.constant.BalData;
import kd.fi.gl.accountref.constant.SingleAccountRefContext;

/**
 * Ends, at the transfer period, each new-account balance row that spans it and is continued by an
 * inserted row from the transfer period on, so every key keeps one row per period.
 */
public class UpdateNoRefFutureBalHandler extends AbstractBalDataHandler {

    @Override
    public void handle(SingleAccountRefContext context) {
        Long periodId = context.getPeriodId();
        List<Object[]> params = new ArrayList<>(INIT_CAPACITY);
        for (AbstractBalData inserted : context.getInsertBalDatas()) {
            List<AbstractBalData> exists = context.getExistNewAcctBalDatas(BalanceDataHandler.getBalKey((BalData) inserted));
            if (exists == null) {
                continue;
            }
            for (AbstractBalData exist : exists) {
                if (exist.getPeriodId() < periodId && ((BalData) exist).getEndPeriodId() > periodId) {
                    params.add(new Object[] { periodId, exist.getId() });
                }
            }
        }
        if (!params.isEmpty()) {
            DB.executeBatch(gl, "UPDATE T_GL_BALANCE SET FENDPERIODID=? WHERE FID=?", params);
        }
    }
}
