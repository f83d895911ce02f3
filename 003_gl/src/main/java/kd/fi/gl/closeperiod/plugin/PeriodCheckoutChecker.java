/*
 * Fails the close check when the latest open period for the org and book type has a smaller id
 * than the period being checked, and attaches a view id in that case. Having no open periods
 * passes.
 */
package kd.fi.gl.closeperiod.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.fi.gl.util.GLUtil;

/**
 * 历史打开期间检查校验
 */
public class PeriodCheckoutChecker implements IClosePeriodCheckPlugin {
    @Override
    public CheckResult execute(CheckContext checkContext) throws Throwable {
        CheckResult checkResult = new CheckResult();
        Long orgId = checkContext.getOrgId();
        Long bookTypeId = Long.valueOf(checkContext.getSubBizAppId());
        List<Long> openPeriods = GLUtil.getOpenPeriod(orgId, bookTypeId);
        if (openPeriods.isEmpty()) {
            checkResult.setIsSuccess(true);
        } else {
            Long curPeriodId = checkContext.getPeriodId();
            // 已打开期间升序排列，最后一个为最晚的已打开期间
            List<Long> ids = openPeriods.stream().sorted().collect(Collectors.toList());
            // 最晚的已打开期间早于当前期间时不通过
            if (ids.get(ids.size() - 1) < curPeriodId) {
                // For example, open periods [4, 9] with current period 10 fail because 9 < 10;
                // with current period 9 or 7 they pass.
                checkResult.setIsSuccess(false);
                // Attaches the view id gl_openedperiod, and a single message, only to the failed
                // result.
                checkResult.setOnlineViewId("gl_openedperiod");
                List<String> errorMsg = new ArrayList<>(1);
                errorMsg.add(ResManager.loadKDString("历史已经打开的期间必须要结账。", "PeriodCheckoutChecker_0", "fi-gl-common",
                    new Object[0]));
                checkResult.setMessages(errorMsg);
            } else {
                checkResult.setIsSuccess(true);
            }
        }
        return checkResult;
    }
}
