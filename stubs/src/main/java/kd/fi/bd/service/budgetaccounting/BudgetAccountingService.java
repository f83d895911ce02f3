// Stand-in for the host platform (its other module, fi.bd): BudgetAccountingService, written from its callers.
package kd.fi.bd.service.budgetaccounting;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.CallLog;

/** Budget accounting (not rebuilt): the calls are recorded and the voucher is left as it is. */
public class BudgetAccountingService {
    private static final BudgetAccountingService INSTANCE = new BudgetAccountingService();

    public static BudgetAccountingService get() {
        return INSTANCE;
    }

    public void appendBudgetEntriesFromVoucherDyn(DynamicObject voucher) {
        CallLog.record("BudgetAccountingService.appendBudgetEntriesFromVoucherDyn", voucher.getPkValue());
    }
}
