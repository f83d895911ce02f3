// Stand-in for the host platform: ClosePeriodCheckExecutor, written from its callers.
package kd.bos.ext.fi.fcm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.fcm.mservice.CheckItemDetail;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Runs the close-period check items of an application. Which items an application has is configuration
 * that is not in the repo: register them with {@link #register}.
 */
public class ClosePeriodCheckExecutor {
    public static final ClosePeriodCheckExecutor instance = new ClosePeriodCheckExecutor();

    private static final Map<String, List<CheckItemDetail>> ITEMS = new ConcurrentHashMap<>();

    /** Adds a check item to an application (by its app id). */
    public static void register(String bizAppId, CheckItemDetail item) {
        ITEMS.computeIfAbsent(bizAppId, k -> new CopyOnWriteArrayList<>()).add(item);
    }

    public static void clear() {
        ITEMS.clear();
    }

    /** The application's check items (all numbers when checkItemNumbers is null). */
    public static List<CheckItemDetail> queryCheckItemList(String bizAppId, String subBizAppId, Long orgId,
            List<String> checkItemNumbers) {
        return ITEMS.getOrDefault(bizAppId, new ArrayList<>()).stream()
                .filter(i -> checkItemNumbers == null || checkItemNumbers.contains(i.getNumber()))
                .collect(Collectors.toList());
    }

    /** Runs each effective item's plug-in for the org, book type and period. */
    public CheckExecutionResult execute(CheckItemExecutionParam param) {
        Date start = null;
        Date end = null;
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate",
                new QFilter[] { new QFilter("id", "=", param.getPeriodId()) });
        if (period != null) {
            start = period.getDate("begindate");
            end = period.getDate("enddate");
        }
        CheckContext context = new CheckContext(param.getOrgId(), param.getSubBizAppId(), param.getPeriodId(), start,
                end);
        CheckExecutionResult result = new CheckExecutionResult();
        for (CheckItemDetail item : queryCheckItemList(param.getBizAppId(), param.getSubBizAppId(), param.getOrgId(),
                param.getCheckItemNumbers())) {
            if (!item.getIsEffective()) {
                continue;
            }
            CheckExecutionResult.CheckResultWrapper wrapper;
            try {
                IClosePeriodCheckPlugin plugin = (IClosePeriodCheckPlugin) Class.forName(item.getPluginClass())
                        .newInstance();
                CheckResult r = plugin.execute(context);
                wrapper = new CheckExecutionResult.CheckResultWrapper(item,
                        r.isSuccess() ? ExecuteStatus.PASS : ExecuteStatus.FAIL, String.join("\n", r.getMessages()), r);
            } catch (Throwable e) {
                wrapper = new CheckExecutionResult.CheckResultWrapper(item, ExecuteStatus.ERROR, String.valueOf(e),
                        null);
            }
            result.getItemCheckResultList().add(wrapper);
        }
        return result;
    }
}
