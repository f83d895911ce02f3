/*
 * Passes only when a ledger book exists for the org and book type with a start period other than
 * 0.
 */
package kd.fi.gl.closeperiod.plugin;

import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 启用期间是否存在检查
 * 
 */
public class StartPeriodExistsChecker implements IClosePeriodCheckPlugin {

    /**
     * 检查组织与账簿类型对应的账簿是否已设置启用期间
     *
     * @param context 检查上下文
     * @return 检查结果 CheckResult
     */
    @Override
    public CheckResult execute(CheckContext context) throws Throwable {
        CheckResult checkResult = new CheckResult();
        QFilter[] qf = new QFilter[3];
        qf[0] = new QFilter("org", "=", context.getOrgId());
        qf[1] = new QFilter("bookstype", "=", Long.valueOf(context.getSubBizAppId()));
        // A book whose startperiod equals 0 is excluded, so it fails the same way a missing book
        // does.
        qf[2] = new QFilter("startperiod", "<>", Integer.valueOf(0));
        boolean startPeriod = QueryServiceHelper.exists("gl_accountbook", qf);
        // Only the flag is set; no message is attached on either outcome.
        checkResult.setIsSuccess(startPeriod);
        return checkResult;
    }
}
