/*
 * Loads the amortization schemes of the org and of the book whose id the context carries as its
 * sub business app id. Only schemes with bill status 1, amortization status start or in progress,
 * and a start period id at most the checked one are loaded. Each scheme is done when its policies
 * or custompolicies rows include the checked period. The numbers of the other schemes go into one
 * message, and the check passes only when no scheme is left.
 */
package kd.fi.gl.closeperiod.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.finalprocess.constant.VoucherAmortConstant;

/**
 * 凭证摊销检查: passes when every enabled, unfinished amortization scheme of the book that has started by
 * the period has its amortization of the period recorded (a policies or custompolicies row of the period).
 */
public class VoucherAmortStatusChecker implements IClosePeriodCheckPlugin {

    @Override
    public CheckResult execute(CheckContext context) throws Throwable {
        Long periodId = context.getPeriodId();
        // getSubBizAppId must hold a numeric book id, or Long.parseLong throws
        // NumberFormatException before any query runs.
        DynamicObject[] schemes = BusinessDataServiceHelper.load("gl_voucheramortacheme",
                "id,number,startperiod,policies.period,custompolicies.cperiod",
                new QFilter[] { new QFilter("org", "=", context.getOrgId()),
                        new QFilter("accountbooks", "=", Long.parseLong(context.getSubBizAppId())),
                        new QFilter("billstatus", "=", "1"),
                        new QFilter(VoucherAmortConstant.AMORT_STATUS, "in", new String[] {
                                VoucherAmortConstant.AMORT_STATUS_START, VoucherAmortConstant.AMORT_STATUS_ING }),
                        new QFilter("startperiod", "<=", periodId) });
        List<String> undone = new ArrayList<>(4);
        for (DynamicObject scheme : schemes) {
            // Comparing a long with the boxed periodId unboxes it, so ids match by value; a scheme
            // with no rows in either collection counts as not done.
            boolean done = scheme.getDynamicObjectCollection("policies").stream().anyMatch(r -> r.getLong("period_id") == periodId)
                    || scheme.getDynamicObjectCollection("custompolicies").stream().anyMatch(r -> r.getLong("cperiod_id") == periodId);
            if (!done) {
                undone.add(scheme.getString("number"));
            }
        }
        CheckResult result = new CheckResult();
        // With no scheme loaded at all, undone stays empty and the check passes.
        result.setIsSuccess(undone.isEmpty());
        List<String> msgs = new ArrayList<>(1);
        // Exactly one message is returned; for example, undone schemes A01 and A02 give
        // 以下摊销方案本期未摊销：A01,A02.
        msgs.add(undone.isEmpty() ? ResManager.loadKDString("本期凭证摊销已完成", "VoucherAmortStatusChecker_0", "fi-gl-common")
                : String.format(ResManager.loadKDString("以下摊销方案本期未摊销：%s", "VoucherAmortStatusChecker_1", "fi-gl-common"),
                        String.join(",", undone)));
        result.setMessages(msgs);
        return result;
    }
}
