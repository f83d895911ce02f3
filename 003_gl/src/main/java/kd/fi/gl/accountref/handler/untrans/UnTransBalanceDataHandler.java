package kd.fi.gl.accountref.handler.untrans;

import java.util.HashSet;
import java.util.Set;

import kd.fi.gl.accountref.constant.SingleAccountRefContext;
import kd.fi.gl.accountref.handler.BalanceDataHandler;

/**
 * Loads for the reversal the new accounts' balance rows from the transfer period on (queued for
 * deletion) and the rows ending at the transfer period (to be reopened), by balance key.
 */
public class UnTransBalanceDataHandler extends BalanceDataHandler {

    @Override
    public void handle(SingleAccountRefContext context) {
        Set<Long> newAccountIds = new HashSet<>(INIT_CAPACITY);
        for (Long oldId : context.getOldAccountIds()) {
            Long newId = context.getAcctTblRef().getNewAccountId(oldId);
            if (newId != null) {
                newAccountIds.add(newId);
            }
        }
        Long periodId = context.getPeriodId();
        query(context, context.getAcctTblRef().getNewAccountTableId(), "fendperiodid>=?", new Object[] { periodId },
                getMasterIds(newAccountIds), balData -> {
                    if (balData.getPeriodId() >= periodId) {
                        context.addDeleteBalData(balData);
                    } else if (balData.getEndPeriodId() == periodId) {
                        context.addExistNewAcctBalDatas(getBalKey(balData), balData);
                    }
                });
    }
}
