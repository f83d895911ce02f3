/*
 * Writes the reversal. The queued rows are deleted first; then FENDPERIODID of each row in the
 * update queue is set to the end period held on that row, in one batch.
 */
package kd.fi.gl.accountref.handler.untrans;

import java.util.ArrayList;
import java.util.List;

import kd.fi.gl.accountref.constant.AbstractBalData;
import kd.fi.gl.accountref.constant.BalData;
import kd.fi.gl.accountref.constant.SingleAccountRefContext;
import kd.fi.gl.accountref.handler.SaveBalDataHandler;

/**
 * Saves the reversal: deletes the transferred new-account rows and reopens the rows before them.
 */
public class UnTransSaveBalDataHandler extends SaveBalDataHandler {

    @Override
    public void handle(SingleAccountRefContext context) {
        deleteBalData(context, T_GL_BALANCE);
        List<Object[]> params = new ArrayList<>(INIT_CAPACITY);
        // The end periods written here are the ones set in memory on the queued rows before this
        // step. An empty queue runs no update.
        for (AbstractBalData data : context.getUpdateBalDatas()) {
            params.add(new Object[] { ((BalData) data).getEndPeriodId(), data.getId() });
        }
        if (!params.isEmpty()) {
            patchExecute("UPDATE T_GL_BALANCE SET FENDPERIODID=? WHERE FID=?", params);
        }
    }
}
