/*
 * Checks, before period closing, whether the cash-flow side of the ledger book still needs to end
 * initialization. The book is looked up by org and by the sub-business-app id parsed as a book
 * type. A missing book throws instead of returning a failed result.
 */
package kd.fi.gl.closeperiod.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.fi.gl.closeperiod.ClosePeriodUtils;
import kd.fi.gl.constant.GLField;

/**
 * 现金流量初始化检查插件
 */
public class InitializeCashFlowCloseChecker implements IClosePeriodCheckPlugin {

    @Override
    public CheckResult execute(CheckContext context) throws Throwable {
        CheckResult result = new CheckResult();
        // 初始化检查
        long periodId = context.getPeriodId();
        Long orgId = context.getOrgId();
        Long bookTypeId = Long.valueOf(context.getSubBizAppId());
        DynamicObject glAccountBook = ClosePeriodUtils.getAccountBook(orgId, bookTypeId, "cashinitperiod,isendinitcashflow");
        if (glAccountBook == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("组织ID%1$s与账簿类型ID%2$s对应的账簿不存在",
                    "InitializeCashFlowCloseChecker_0", "fi-gl-common", new Object[0]), String.valueOf(context.getOrgId()),
                    String.valueOf(Long.valueOf(context.getSubBizAppId()))));
        }

        String msg = ResManager.loadKDString("现金流量无需执行结束初始化",
                "InitializeCashFlowCloseChecker_1", "fi-gl-common", new Object[0]);
        // Starts as success with the no-action message; only the branch below changes both.
        result.setIsSuccess(true);
        long cashFlowInitPeriodId = glAccountBook.getLong(GLField.id_("cashinitperiod"));
        // Fails only when three conditions hold: cash-flow initialization has not ended, the init
        // period id is not 0, and that id is not greater than the checked period id. For example,
        // init period 5 while checking 6 with the flag false fails; init period 0 always passes.
        if (!glAccountBook.getBoolean("isendinitcashflow") && cashFlowInitPeriodId != 0L && cashFlowInitPeriodId <= periodId) {
            result.setIsSuccess(false);
            msg = ResManager.loadKDString("现金流量需执行结束初始化",
                    "InitializeCashFlowCloseChecker_4", "fi-gl-common", new Object[0]);
        }
        // A single message is returned on both outcomes.
        List<String> msgs = new ArrayList<>(1);
        msgs.add(msg);
        result.setMessages(msgs);

        return result;
    }


}
