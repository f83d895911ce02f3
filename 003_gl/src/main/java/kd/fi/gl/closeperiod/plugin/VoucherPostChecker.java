/*
 * Counts the vouchers of the org, book and period that are not cancelled and not posted. The check
 * passes only when that count is 0, and the count is reported in one message.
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
import kd.fi.gl.common.VoucherStatus;

/**
 * 凭证过账检查: passes when every voucher of the book in the period, except cancelled ones, is posted.
 */
public class VoucherPostChecker implements IClosePeriodCheckPlugin {

    @Override
    public CheckResult execute(CheckContext context) throws Throwable {
        QFilter[] filters = new QFilter[] { new QFilter("org", "=", context.getOrgId()),
                new QFilter("booktype", "=", Long.parseLong(context.getSubBizAppId())),
                new QFilter("period", "=", context.getPeriodId()),
                new QFilter("billstatus", "!=", VoucherStatus.CANCELLED),
                new QFilter("ispost", "=", Boolean.FALSE) };
        // The count is taken by loading the id of every matching voucher and reading the size of
        // the result.
        int unposted = QueryServiceHelper.query("gl_voucher", "id", filters).size();
        CheckResult result = new CheckResult();
        result.setIsSuccess(unposted == 0);
        List<String> msgs = new ArrayList<>(1);
        // For example, 3 unposted vouchers give 本期存在3张未过账凭证 and a failed check; 0 gives the
        // all-posted message.
        msgs.add(unposted == 0 ? ResManager.loadKDString("本期凭证已全部过账", "VoucherPostChecker_0", "fi-gl-common")
                : String.format(ResManager.loadKDString("本期存在%s张未过账凭证", "VoucherPostChecker_1", "fi-gl-common"), unposted));
        result.setMessages(msgs);
        return result;
    }
}
