/*
 * Sends notices of one entity kind for a list of vouchers, splitting the ids with splitList at
 * size 100 and running each sublist as a task on the "fi-gl-noticesend-executor" pool through
 * GLThreadService. It blocks until every task has been awaited and logs Exceptions rather than
 * rethrowing them, so callers such as NoticeDecider get no Exception from it. One shared instance
 * is exposed through getInstance.
 */
package kd.fi.gl.notice;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.gl.service.GLThreadService;
import kd.fi.gl.util.GLUtil;

/**
 * 通知单发送执行类
 */
public class NoticeSendExecutor {

    private static final Log LOGGER = LogFactory.getLog(NoticeSendExecutor.class);

    private static final NoticeSendExecutor INSTANCE = new NoticeSendExecutor();

    public static NoticeSendExecutor getInstance() {
        return INSTANCE;
    }

    private NoticeSendExecutor() {
    }

    public void excute(String entityName, List<Long> voucherIds) {
        // A null or empty list, or an entity name with no sender, returns at once with nothing
        // submitted.
        if (null != voucherIds && !voucherIds.isEmpty()) {
            INoticeSender noticeSender = NoticeSenderFactory.getNoticeSender(entityName);
            if (noticeSender == null) {
                return;
            }
            try {
                List<List<Long>> splitList = NoticeUtils.splitList(voucherIds, 100);
                List<Future<Integer>> sendResults = new ArrayList<>(splitList.size());
                splitList.forEach(x -> sendResults.add(GLThreadService.submitAndGetResult("fi-gl-noticesend-executor", () -> noticeSender.send(x))));
                for (Future<Integer> future : sendResults) {
                    try {
                        // Waiting here keeps the method synchronous; the Integer result is
                        // discarded, and a failed task is only logged so the remaining tasks are
                        // still awaited.
                        future.get();
                    } catch (Exception e) {
                        LOGGER.error(ResManager.loadKDString("发送通知单一条线程存在失败\n", "NoticeSendExecutor_0", "fi-gl-opplugin", new Object[0]) + GLUtil.printError(e));
                    }
                }
            } catch (Exception e) {
                // Catches failures outside the per-task waits, such as in splitting or submitting,
                // which ends any further submissions.
                LOGGER.error(String.format(ResManager.loadKDString("发送通知单失败%s\n", "NoticeSendExecutor_1", "fi-gl-opplugin", new Object[0]), GLUtil.printError(e)));
            }
        }
    }

}
