/*
 * Runs the base class filters against gl_acnotice. The check fails with one message if any
 * matching notice exists.
 */
package kd.fi.gl.closeperiod.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 期末校验往来通知单检查状态
 */
public class AcNoticeCheckStatusCloseChecker extends AbstractNoticeCheckStatusCloseChecker {

    @Override
    public CheckResult getCheckResult(QFilter[] qFilters) {
        CheckResult checkResult = new CheckResult();
        // A single exists query is enough; matching notices are not counted.
        boolean exists = QueryServiceHelper.exists("gl_acnotice", qFilters);
        if (exists) {
            List<String> errorMsg = new ArrayList<>(1);
            errorMsg.add(ResManager.loadKDString("存在往来通知单未勾稽", "AcNoticeCheckStatusCloseChecker_0", "fi-gl-common"));
            checkResult.setMessages(errorMsg);

        }
        // Set whether or not a message was added, so success carries no messages.
        checkResult.setIsSuccess(!exists);
        return checkResult;
    }
}
