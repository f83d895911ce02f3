/*
 * Takes a JSON ClosePeriodInfo message and closes the book of each listed company through
 * ClosePeriodTask.close, caching each company's check items under CLOSE_PERIOD.pageId_company.
 * Each company's state ("1" success, "2" failure) and period are gathered in maps, written to the
 * period-close cache under keys ending in the page id, and then the message is acknowledged.
 */
package kd.fi.gl.report.closeperiod;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.constant.closeperiod.ClosePeriodInfo;
import kd.fi.gl.constant.closeperiod.ClosePeriodResultInfo;

/**
 * 结账队列 fi.gl.closeperiod_queue 的消费者（ClosePeriodPlugin 发布的 ClosePeriodInfo）：按 ClosePeriodTask 的逻辑逐个公司结账，
 * 公司状态（"1" 成功 "2" 失败）写入缓存 companyState+pageId，结账后所在期间写入 companyPeriod+pageId，
 * 检查明细写入 CLOSE_PERIOD.pageId_公司，失败原因写入 errorInfo+pageId，供结账界面轮询。
 */
public class ClosePeriodConsumer implements MessageConsumer {

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        ClosePeriodInfo closeInfo = SerializationUtils.fromJsonString((String) message, ClosePeriodInfo.class);
        String pageId = closeInfo.getPageId();
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.periodClose);
        Map<String, String> states = new HashMap<>();
        Map<String, String> periods = new HashMap<>();
        try {
            for (Long org : closeInfo.getOrgs()) {
                // The book type arrives as an object and is parsed to a long through its string
                // form.
                ClosePeriodResultInfo info = ClosePeriodTask.close(closeInfo, org, Long.parseLong(String.valueOf(closeInfo.getBooktype())),
                    "CLOSE_PERIOD." + pageId + "_" + org);
                states.put(org.toString(), info.isSuccess() ? "1" : "2");
                // A closed company reports the period it reached; a failed one reports the current
                // period it stayed in.
                periods.put(org.toString(), String.valueOf(info.isSuccess() ? info.getReachPeriodId() : info.getPeriod()));
            }
        } catch (RuntimeException e) {
            // A runtime failure ends the loop and its message goes to errorInfo; the companies
            // finished before it are still written below, and the message is acked either way.
            cache.put("errorInfo" + pageId, String.valueOf(e.getMessage()));
        }
        cache.put("companyPeriod" + pageId, SerializationUtils.toJsonString(periods));
        cache.put("companyState" + pageId, SerializationUtils.toJsonString(states));
        acker.ack(messageId);
    }
}
