/*
 * Passes the close check only when the end-initialization record for the org and book type has its
 * isendinit flag set. A missing record also fails. One message is returned either way.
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
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 初始化状态检查插件
 * 
 */
public class InitializeStatusChecker implements IClosePeriodCheckPlugin {

    @Override
    public CheckResult execute(CheckContext context) throws Throwable {

        CheckResult result = new CheckResult();
        // The query combines both filters, so it matches on org and book type together.
        QFilter[] qf = new QFilter[2];
        qf[0] = new QFilter("org", "=", context.getOrgId());
        qf[1] = new QFilter("bookstype", "=", Long.valueOf(context.getSubBizAppId()));
        // Only the flag is read, and a null row falls into the failure branch.
        DynamicObject one = QueryServiceHelper.queryOne("gl_endinit", "isendinit", qf);
        String msg;
        if (one != null && one.getBoolean("isendinit")) {
            msg = ResManager.loadKDString("已经完成初始化", "InitializeStatusChecker_0", "fi-gl-common", new Object[0]);
            result.setIsSuccess(true);
        } else {
            msg = ResManager.loadKDString("未完成初始化", "InitializeStatusChecker_1", "fi-gl-common", new Object[0]);
            result.setIsSuccess(false);
        }
        // The message list is set for both success and failure.
        List<String> msgs = new ArrayList<>(1);
        msgs.add(msg);
        result.setMessages(msgs);
        return result;
    }

}
