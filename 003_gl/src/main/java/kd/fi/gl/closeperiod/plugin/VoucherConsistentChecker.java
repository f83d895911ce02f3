/*
 * Runs one exists query for any voucher of the org, book and period that has an entry whose eorg
 * or eperiod differs from the checked org or period. The result goes back as a single message. One
 * mismatching entry on any voucher is enough to fail the check.
 */
package kd.fi.gl.closeperiod.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 凭证一致性检查: passes when every entry of the period's vouchers carries the voucher's own org and period
 * (the entry copies of the header fields that balances and reports read).
 */
public class VoucherConsistentChecker implements IClosePeriodCheckPlugin {

    @Override
    public CheckResult execute(CheckContext context) throws Throwable {
        Long orgId = context.getOrgId();
        Long periodId = context.getPeriodId();
        // The two entry conditions are or-ed, so either a wrong org or a wrong period on one entry
        // counts. exists answers without loading the vouchers. Long.parseLong throws when
        // getSubBizAppId is not numeric.
        boolean inconsistent = QueryServiceHelper.exists("gl_voucher", new QFilter[] { new QFilter("org", "=", orgId),
                new QFilter("booktype", "=", Long.parseLong(context.getSubBizAppId())), new QFilter("period", "=", periodId),
                new QFilter("entries.eorg.id", "!=", orgId).or(new QFilter("entries.eperiod.id", "!=", periodId)) });
        CheckResult result = new CheckResult();
        // The check passes only when no such voucher was found.
        result.setIsSuccess(!inconsistent);
        List<String> msgs = new ArrayList<>(1);
        msgs.add(inconsistent ? ResManager.loadKDString("存在凭证分录的组织或期间与凭证不一致", "VoucherConsistentChecker_1", "fi-gl-common")
                : ResManager.loadKDString("凭证数据一致", "VoucherConsistentChecker_0", "fi-gl-common"));
        result.setMessages(msgs);
        return result;
    }
}
