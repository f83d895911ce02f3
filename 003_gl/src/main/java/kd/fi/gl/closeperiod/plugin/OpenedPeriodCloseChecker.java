/*
 * Fails period closing when any open period for the org and book type has a smaller id than the
 * period being closed, and returns one message in that case.
 */
package kd.fi.gl.closeperiod.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.fi.gl.util.GLUtil;

public class OpenedPeriodCloseChecker implements IClosePeriodCheckPlugin{


    @Override
    public CheckResult execute(CheckContext context) {
        CheckResult checkResult = new CheckResult();

        List<Long> openPeriodIds = GLUtil.getOpenPeriod(context.getOrgId(), Long.parseLong(context.getSubBizAppId()));

        // Compares period ids numerically. For example, open periods [3, 8] against period 5 fail
        // because 3 is smaller.
        boolean hasLessThan = openPeriodIds.stream().anyMatch(x -> x.compareTo(context.getPeriodId()) < 0);

        // Messages are attached only on failure.
        checkResult.setIsSuccess(!hasLessThan);
        if (hasLessThan) {
            List<String> errorMsgs = new ArrayList<>(1);
            errorMsgs.add(ResManager.loadKDString("历史已经打开的期间必须要结账。",
                    "OpenedPeriodCloseChecker_0", "fi-gl-common", new Object[0]));
            checkResult.setMessages(errorMsgs);
        }

        return checkResult;
    }

}
