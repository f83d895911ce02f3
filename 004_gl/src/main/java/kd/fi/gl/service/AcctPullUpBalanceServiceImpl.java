/*
 * Serves balance update requests passed as JSON text. update parses the text into an
 * AcctBalanceVersionUpdateParam and hands it to the handler from AcctPullUpBalanceServiceFactory.
 * It returns the resulting rows serialized back to JSON.
 */
package kd.fi.gl.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.fi.gl.balcal.acctpullupbalupdate.AcctPullUpBalanceServiceFactory;
import kd.fi.gl.balcal.acctpullupbalupdate.param.AcctBalanceVersionUpdateParam;
import kd.fi.gl.exception.BOSException;
import kd.fi.gl.util.GLUtil;

public class AcctPullUpBalanceServiceImpl implements AcctPullUpBalanceService {

    private Log log = LogFactory.getLog(this.getClass().getName());

    @Override
    public String update(String param) {
        //接收取数参数，进行判空和类型转换
        try {
            log.info("取数接收参数：" + param);
            // Null or blank input returns null rather than an empty JSON result.
            if (param == null || StringUtils.isBlank(param)) {
                return null;
            }
            AcctBalanceVersionUpdateParam updateParam = (AcctBalanceVersionUpdateParam) JSONUtils.cast(param, AcctBalanceVersionUpdateParam.class);
            List<Map<String, Object>> data = AcctPullUpBalanceServiceFactory.getHandle().updateBalanceData(updateParam);
            log.info("取数返回数据：" + data);
            return JSONUtils.toString(data);
        } catch (Exception e) {
            log.info("取数接口异常信息：" + GLUtil.printError(e));
            throw new BOSException(e);
        }
    }
}
