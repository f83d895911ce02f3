/*
 * Runs period-close check items for a JSON parameter and returns the execution result as JSON. An
 * empty parameter returns null without running anything. Any failure is logged and rethrown as a
 * KDBizException carrying a localised message with the cause's message.
 */
package kd.fi.gl.service;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.fcm.CheckExecutionResult;
import kd.bos.ext.fi.fcm.CheckItemExecutionParam;
import kd.bos.ext.fi.fcm.ClosePeriodCheckExecutor;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

public class CheckItemExecuteCallBackServiceImpl implements CheckItemExecuteCallBackService {

    private static final Log LOG = LogFactory.getLog(CheckItemExecuteCallBackServiceImpl.class);

    @Override
    public String executeCheckItems(String param) {
        try {
            LOG.info("execute check items with param:" + param);
            if (StringUtils.isEmpty(param)) {
                return null;
            }
            CheckItemExecutionParam executionParam = JSONUtils.cast(param, CheckItemExecutionParam.class);
            // The shared executor instance runs the checks, and its result is what the caller
            // receives in serialised form.
            CheckExecutionResult executionResult = ClosePeriodCheckExecutor.instance.execute(executionParam);
            return JSONUtils.toString(executionResult);
        } catch (Exception e) {
            String msg = String
                    .format(ResManager.loadKDString("结账检查项执行微服务异常: %s", "CheckItemExecuteCallBackServiceImpl_0",
                            "fi-gl-mservice", new Object[]{}), e.getMessage());
            LOG.error(msg, e);
            // Only the message travels to the caller; the full stack trace is kept in the log line
            // above.
            throw new KDBizException(msg);
        }
    }

}
