package kd.fi.gl.accountref.handler.untrans;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.gl.accountref.constant.AbstractBalData;
import kd.fi.gl.accountref.constant.BalData;
import kd.fi.gl.accountref.constant.SingleAccountRefContext;
import kd.fi.gl.accountref.handler.AbstractBalDataHandler;
import kd.fi.gl.accountref.handler.BalanceDataHandler;

/**
 * A row ending at the transfer period whose key loses its later rows is reopened up to where the
 * deleted rows ended, so the key stays covered.
 */
public class UnTransUpdateFutrueBalHandler extends AbstractBalDataHandler {

    @Override
    public void handle(SingleAccountRefContext context) {
        Map<String, Long> deletedEnd = new HashMap<>(INIT_CAPACITY);
        for (AbstractBalData deleted : context.getDeleteBalDatas()) {
            BalData data = (BalData) deleted;
            deletedEnd.merge(BalanceDataHandler.getBalKey(data), data.getEndPeriodId(), Math::max);
        }
        for (Map.Entry<String, List<AbstractBalData>> entry : context.getAllExistNewAcctBalDatas().entrySet()) {
            Long end = deletedEnd.get(entry.getKey());
            if (end == null) {
                continue;
            }
            for (AbstractBalData exist : entry.getValue()) {
                ((BalData) exist).setEndPeriodId(end);
                context.addUpdateBalData(exist);
            }
        }
    }
}
