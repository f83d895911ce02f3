/*
 * Closes accounting periods for books one at a time. execute parses the closeInfo JSON, splits
 * each "org_bookType" entry, calls close for it and stores each result, Base64-serialized, under
 * closeresult in the task's progress data at 100. close loads the book and checks the period
 * before the target. On a pass it either deletes a history-opened period record or moves the
 * book's current period to the target. It then caches the check items and saves a gl_closestate
 * row.
 */
package kd.fi.gl.report.closeperiod;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.ExecutorService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.closeperiod.ClosePeriodUtils;
import kd.fi.gl.constant.closeperiod.ClosePeriod;
import kd.fi.gl.constant.closeperiod.ClosePeriodInfo;
import kd.fi.gl.constant.closeperiod.ClosePeriodResultInfo;
import kd.fi.gl.util.GLUtil;

/**
 * 期末结账后台任务（ClosePeriodFormRpt.executeClose 按类名派发）：对选中的每个账簿（"组织id_账簿类型id"）
 * 先做结账检查（明细缓存供查看），通过的把当前期间推进到结账至期间（历史打开期间则关闭该期间），不通过的拒绝；
 * 每个账簿记一行结账状态（gl_closestate，"1" 成功 "2" 失败）。结果以 closeresult（Base64 的
 * ClosePeriodResultInfo 列表）交给任务数据，由 closedCallBack 放入缓存供报表查询。结账队列的 ClosePeriodConsumer 共用 close。
 */
public class ClosePeriodTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        ClosePeriodInfo closeInfo = SerializationUtils.fromJsonString((String) params.get("closeInfo"), ClosePeriodInfo.class);
        List<String> closeResult = new ArrayList<>();
        for (String orgAndBookType : closeInfo.getOrgAndBookType()) {
            // Example: "1001_2" gives org 1001 and book type 2, and the check-item key becomes
            // CLOSE_PERIOD.requestId_1001_2.
            String[] ids = orgAndBookType.split("_");
            ClosePeriodResultInfo info = close(closeInfo, Long.parseLong(ids[0]), Long.parseLong(ids[1]),
                "CLOSE_PERIOD." + closeInfo.getRequestId() + "_" + orgAndBookType);
            closeResult.add(SerializationUtils.serializeToBase64(info));
        }
        Map<String, Object> data = new HashMap<>(1);
        data.put("closeresult", closeResult);
        ExecutorService.getInstance().getTaskDao().updateProgress(taskId, 100, null, data);
    }

    /**
     * Closes one book up to the await period of closeInfo; the check items are cached under checkKey
     * for the detail view.
     */
    static ClosePeriodResultInfo close(ClosePeriodInfo closeInfo, long org, long bookType, String checkKey) {
        // The await period is the target; on success the book's current period becomes this
        // period.
        long reachPeriod = Long.parseLong(closeInfo.getAwaitPeriodId().toString());
        DynamicObject book = BusinessDataServiceHelper.loadSingle(closeInfo.getFormId(), "org,curperiod,enable",
            new QFilter[] {new QFilter(ClosePeriod.ORG, "=", org), new QFilter(closeInfo.getTypeFieldName(), "=", bookType)});
        // A missing book gives current period 0, and the result returns at once with no check,
        // cache entry or state row; setSuccess is not called on that path.
        long curPeriod = book == null ? 0L : book.getLong("curperiod.id");
        ClosePeriodResultInfo info = new ClosePeriodResultInfo(org, bookType, curPeriod, closeInfo.getRequestId(), closeInfo);
        if (book == null) {
            return info;
        }
        // 结账期间为结账至期间的上一期间
        long closePeriod = ClosePeriodUtils.getSelfPreviousPeriodIdByPeriodId(reachPeriod, bookType, org);
        // This unsaved bd_closecheckitem object only holds rows: closeCheck fills its entryentity,
        // and the object is then serialized to the cache under checkKey.
        DynamicObject checkItems = BusinessDataServiceHelper.newDynamicObject("bd_closecheckitem");
        boolean pass = ClosePeriodUtils.closeCheck(book, checkItems.getDynamicObjectCollection("entryentity"), org,
            curPeriod, closePeriod, bookType);
        // When the closed period was opened again earlier, closing it only removes that
        // opened-period record and its cache; the book's current period stays where it is.
        if (pass && ClosePeriodUtils.isHistoryOpenedPeriod(org, bookType, closePeriod)) {
            DeleteServiceHelper.delete(ClosePeriod.OPENED_PERIOD_ENTITY, new QFilter[] {new QFilter(ClosePeriod.ORG, "=", org),
                new QFilter("booktype", "=", bookType), new QFilter("period", "=", closePeriod)});
            GLUtil.removeOpenedPeriodCache(org, bookType);
        } else if (pass) {
            // Normal path: the book's current period moves to the reach period, the one after the
            // closed period.
            book.set(ClosePeriod.CUR_PERIOD, BusinessDataServiceHelper.loadSingle(reachPeriod, "bd_period"));
            SaveServiceHelper.save(new DynamicObject[] {book});
        }
        CacheHelper.getDistributeCache(CacheModule.periodClose).put(checkKey,
            DataEntitySerializer.serializerToString(checkItems, false, false));
        DynamicObject state = BusinessDataServiceHelper.newDynamicObject("gl_closestate");
        state.set("company", org);
        state.set("accountbooks", String.valueOf(book.getPkValue()));
        state.set("subsysformnum", closeInfo.getFormId());
        // The state row records the closed period on success and the unchanged current period on
        // failure.
        state.set("period", pass ? closePeriod : curPeriod);
        state.set("closestate", pass ? "1" : "2");
        state.set("closedate", new Date());
        SaveServiceHelper.save(new DynamicObject[] {state});
        info.setSuccess(pass);
        // The reach period is set only on success and is null otherwise; ClosePeriodConsumer reads
        // getPeriod in that case.
        info.setReachPeriodId(pass ? reachPeriod : null);
        return info;
    }
}
