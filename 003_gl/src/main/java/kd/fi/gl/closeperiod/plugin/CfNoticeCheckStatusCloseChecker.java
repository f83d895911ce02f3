/*
 * Fails the close check when any cash-flow notice matches the filters handed in by the base class,
 * and adds one message in that case.
 */
package kd.fi.gl.closeperiod.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 现金流量通知单未勾稽检查插件
 */
public class CfNoticeCheckStatusCloseChecker extends AbstractNoticeCheckStatusCloseChecker {

    @Override
    public CheckResult getCheckResult(QFilter[] qFilters) {
        CheckResult checkResult = new CheckResult();
        // Existence alone decides the result; matching rows are neither counted nor loaded.
        boolean exists = QueryServiceHelper.exists("gl_cfnotice", qFilters);
        if (exists) {
            List<String> errorMsg = new ArrayList<>(1);
            errorMsg.add(ResManager.loadKDString("存在现金流量通知单未勾稽",
                    "CfNoticeCheckStatusCloseChecker_0", "fi-gl-common", new Object[0]));
            checkResult.setMessages(errorMsg);
        }
        // Success is the inverse of existence, so a successful result carries no message.
        checkResult.setIsSuccess(!exists);
        return checkResult;
    }

}
