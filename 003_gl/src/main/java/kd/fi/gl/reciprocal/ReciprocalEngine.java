/*
 * Runs automatic write-off for a list of schemes as a Callable and reports whether every scheme
 * got through without a recorded error. call() executes doWriteOff synchronously inside the
 * supplied request context. The schemes are sorted and handled one by one under a distributed lock
 * keyed by org and book type. Balance-mode schemes go to the simulate WriteOff instance. Other
 * schemes are split by splitLoadRecordIds into RcpTask batches built from gl_acccurrent rows,
 * which getFilters selects and getOrderString sorts, and each batch runs in a
 * SingleReciprocalEngine. Failures are written to the write-off distributed cache under keys
 * prefixed with org plus book type, and they also clear isSuccess.
 */
package kd.fi.gl.reciprocal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.impl.RequestContextRunnable;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.enums.WriteOffMode;
import kd.fi.gl.lock.Lock;
import kd.fi.gl.lock.LockKey;
import kd.fi.gl.reciprocal.simulate.WriteOff;
import kd.fi.gl.util.GLUtil;

public class ReciprocalEngine implements Callable<Boolean> {

    private static final String ORG = "org";

    private static final String BOOKTYPE = "booktype";

    private static final String ACCOUNT = "account";

    private static final String CURRENCY = "currency";

    private static final String ASSGRP = "assgrp";

    private static final String SOURCETYPE = "sourcetype";

    private static final String BIZNUM = "biznum";

    /**
     * 批次记录条数
     */
    private static final int BATCH_COUNT = 1000;
    private static final String MASTERID = "masterid";

    /**
     * 上下文
     */
    private RequestContext requestCtx;

    /**
     * 核销方案
     */
    private List<ReciprocalScheme> schemes;

    /**
     * 核销缓存
     */
    private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.writeoff);

    /**
     * Starts TRUE and is only ever set to FALSE by addErrMsg, so one failing scheme makes call()
     * return false for the whole list.
     */
    private Boolean isSuccess = Boolean.TRUE;

    private static final Log logger = LogFactory.getLog(ReciprocalEngine.class);

    /**
     * 构造函数
     * 
     * @param lstSchemes
     * @param requestCtx
     */
    public ReciprocalEngine(List<ReciprocalScheme> lstSchemes, RequestContext requestCtx) {
        this.requestCtx = requestCtx;
        this.schemes = lstSchemes;
    }

    @Override
    public Boolean call() throws Exception {
        // run() is invoked directly, so doWriteOff finishes on this thread before isSuccess is
        // read.
        new RequestContextRunnable(new Runnable() {
            @Override
            public void run() {
                doWriteOff();
            }
        }, requestCtx).run();
        return isSuccess;

    }

    private void doWriteOff() {
        // Sorts the caller's list in place using ReciprocalScheme's natural ordering.
        Collections.sort(schemes);
        for (ReciprocalScheme scheme : schemes) {
            // Org and book type are concatenated without a separator; for example, org 100 and
            // book type 5 give "1005", and the cache keys become "1005isSuccess" and "1005errMsg".
            String taskId = scheme.getOrg() + "" + scheme.getBookType();
            try {
                // 分布式锁
                if (!Lock.tryLock(scheme.getOrg(), scheme.getBookType(), LockKey.Reciprocal, () -> {
                    // 户本位核销
                    if (scheme.getWriteOffMode() == WriteOffMode.BALANCE) {
                        WriteOff.getWriteOffInstance().schemeAutoWriteOff(scheme);
                    } else {
                        List<RcpTask> tasks = splitLoadRecordIds(scheme);
                        for (RcpTask task : tasks) {
                            SingleReciprocalEngine engine = new SingleReciprocalEngine(scheme, task);
                            engine.run();
                        }
                    }
                })) {

                    // Reached when tryLock returns false. The scheme is skipped with an error, and
                    // the loop moves on to the next scheme.
                    addErrMsg(taskId, ResManager.loadKDString("当前组织，上一次执行的自动核销尚未完成，请稍后再试。",
                            "ReciprocalEngine_0", "fi-gl-common", new Object[0]),
                            String.format(ResManager.loadKDString("分布式锁%s未释放", "ReciprocalEngine_1", "fi-gl-common",
                                    new Object[0]), taskId));
                }
            } catch (Exception e) {
                // An exception marks this key as finished and records the error. It is then
                // rethrown as KDBizException, which stops the remaining schemes.
                cache.put(taskId + "isFinish", String.valueOf(true));
                String errMsg = GLUtil.printError(e);
                addErrMsg(taskId, errMsg, errMsg);
                logger.error(e.getMessage(), e);
                throw new KDBizException(e, BosErrorCode.systemError);
            }
        }
    }

    /**
     * 添加错误信息
     * 
     * @param taskId
     * @param errMsg
     * @param logMsg
     */
    private void addErrMsg(String taskId, String errMsg, String logMsg) {
        // put overwrites, so only the latest error for a given key stays in the cache.
        cache.put(taskId + "isSuccess", String.valueOf(false));
        cache.put(taskId + "errMsg", errMsg);
        logger.info(logMsg);
        isSuccess = Boolean.FALSE;
    }

    /**
     * Rows arrive ordered so that each account/assgrp/currency combination is contiguous within
     * the single org and book type being filtered. A group is kept only if it has at least one
     * positive amount and at least one zero-or-negative amount. Groups are never split across
     * tasks. A task is closed at the first group boundary where its count reaches 1000, so it can
     * exceed 1000: groups of 600, 500 and 300 ids give tasks of 1100 and 300.
     */
    private List<RcpTask> splitLoadRecordIds(ReciprocalScheme scheme) {
        List<RcpTask> tasks = new ArrayList<>();
        Tuple<List<QFilter>, List<QFilter>> qfs = getFilters(scheme);
        List<QFilter> lstFilters = qfs.item1;
        // 凭证的过滤条件
        List<QFilter> voucherfield = qfs.item2;

        String orderFields = getOrderString(scheme);

        // Filled only when unposted vouchers are excluded; the voucher filters already demand
        // ispost = true.
        Set<Long> postSet = new HashSet<>(8);
        // 是否排除未过账凭证
        if (scheme.isExculdeUnPostVoucher()) {
            // 把已过账的凭证汇总出来
            DataSet vouSt = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_voucher", "id",
                    voucherfield.toArray(new QFilter[0]), null);
            for (Row row : vouSt) {
                postSet.add(row.getLong("id"));
            }
            vouSt.close();
        }

        DataSet dt = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_acccurrent",
                "id, account, assgrp, currency, amount, sourcetype,voucherid", lstFilters.toArray(new QFilter[0]),
                orderFields);

        try {
            String currentKey = "";
            RcpTask task = new RcpTask();
            int iCount = 0;
            Map<String, Set<Long>> srcTypeAndEntryIdMap = new HashMap<>();
            boolean iExistSrcRecords = false;
            boolean iExistTgtRecords = false;
            for (Row row : dt) {
                Long voucherid = row.getLong("voucherid");
                // Rows with voucher id 0 are kept even when unposted vouchers are excluded.
                if (scheme.isExculdeUnPostVoucher() && voucherid != 0 && !postSet.contains(voucherid)) {
                    continue;
                }
                Long id = row.getLong("id");
                String srcType = row.getString("sourcetype");
                String key = row.get(ACCOUNT) + "-" + row.get("assgrp") + "-" + row.get("currency");
                // An empty currentKey only happens on the first row, because every built key
                // contains "-".
                if (StringUtils.isEmpty(currentKey)) {
                    currentKey = key;
                }
                if (!currentKey.equals(key)) {
                    if (iExistSrcRecords && iExistTgtRecords) {
                        int curCount = addIdsToTask(task, srcTypeAndEntryIdMap);
                        iCount += curCount;
                        task.addKey(currentKey);
                        logger.info(String.format("%s添加到task：%s，数量为%s", currentKey, task.getTaskId(), curCount));
                    }
                    currentKey = key;
                    // Safe to clear, because addIdsToTask has already copied the ids into the
                    // task.
                    srcTypeAndEntryIdMap.clear();
                    iExistSrcRecords = false;
                    iExistTgtRecords = false;
                    if (iCount >= BATCH_COUNT) {
                        tasks.add(task);
                        task = new RcpTask();
                        iCount = 0;
                    }
                }
                Set<Long> ids = srcTypeAndEntryIdMap.computeIfAbsent(srcType, k -> new LinkedHashSet<>());
                ids.add(id);
                // A positive amount marks the group as having a source side; zero or negative
                // marks the target side.
                if (row.getBigDecimal("amount").compareTo(BigDecimal.ZERO) > 0) {
                    iExistSrcRecords = true;
                } else {
                    iExistTgtRecords = true;
                }
            }
            // The last group meets no key change inside the loop, so it is flushed here under the
            // same two-sided rule.
            if (iExistSrcRecords && iExistTgtRecords) {
                int curCount = addIdsToTask(task, srcTypeAndEntryIdMap);
                iCount += curCount;
                task.addKey(currentKey);
                logger.info(String.format("%s添加到task：%s，数量为%s", currentKey, task.getTaskId(), curCount));
            }
            // A task that received no qualifying group is dropped, so the result can be empty and
            // then no engine runs.
            if (iCount > 0) {
                tasks.add(task);
            }
        } finally {
            if (dt != null) {
                dt.close();
            }
        }

        return tasks;
    }

    /**
     * Copies every id, grouped by source type, into the task and returns how many were added; this
     * count drives the BATCH_COUNT split.
     */
    private int addIdsToTask(RcpTask task, Map<String, Set<Long>> srcTypeAndEntryIdMap) {
        int iCount = 0;
        for (Map.Entry<String, Set<Long>> entry : srcTypeAndEntryIdMap.entrySet()) {
            String type = entry.getKey();
            Set<Long> idSet = entry.getValue();
            for (Long tmpId : idSet) {
                task.addEntryId(type, tmpId);
                iCount++;
            }
        }
        return iCount;
    }

    /**
     * 获取对账、核销过滤条件
     * 
     * @param scheme
     * @return
     */
    private Tuple<List<QFilter>, List<QFilter>> getFilters(ReciprocalScheme scheme) {
        // item1 filters gl_acccurrent rows and item2 filters gl_voucher. Query filter arrays are
        // combined with AND.
        List<QFilter> lstFilters = new ArrayList<QFilter>();
        // 凭证的QFilter
        List<QFilter> voucherFilters = new ArrayList<QFilter>();
        // 核算组织
        lstFilters.add(new QFilter(ORG, "=", scheme.getOrg()));
        voucherFilters.add(new QFilter(ORG, "=", scheme.getOrg()));
        // 账簿类型
        lstFilters.add(new QFilter(BOOKTYPE, "=", scheme.getBookType()));
        voucherFilters.add(new QFilter(BOOKTYPE, "=", scheme.getBookType()));
        // The scheme's account list is applied directly to gl_acccurrent.account. For vouchers, it
        // is translated through bd_accountview's masterid into every matching account id and
        // applied to entries.account.
        if (scheme.getAccountList().size() > 0) {
            lstFilters.add(new QFilter("account", "in", scheme.getAccountList()));
            // 拿到对应的凭证对应的筛选条件
            List<Long> accountMasterIdList = scheme.getAccountList();

            List<Long> accountIds = getAccountIds(accountMasterIdList);

            voucherFilters.add(new QFilter("entries.account", "in", accountIds));
        }
        // Page-supplied accounts apply only when writeOffType is 1. They are added as an extra
        // condition, so with a scheme list as well, a row must satisfy both.
        if (scheme.getWriteOffType() == 1 && scheme.getAccountListFromPage() != null
                && !scheme.getAccountListFromPage().isEmpty()) {
            lstFilters.add(new QFilter("account", "in", scheme.getAccountListFromPage()));
            List<Long> accountMasterIdListFromPage = scheme.getAccountListFromPage();

            List<Long> accountIds = getAccountIds(accountMasterIdListFromPage);

            voucherFilters.add(new QFilter("entries.account", "in", accountIds));
        }
        // 币别
        if (scheme.getCurrencyList().size() > 0) {
            lstFilters.add(new QFilter(CURRENCY, "in", scheme.getCurrencyList()));
        }
        // 核销状态
        List<String> lstStatus = new ArrayList<String>();
        // Only statuses "0" and "1" are loaded, so status "2" rows never reach a task.
        lstStatus.add("0");
        lstStatus.add("1");
        lstFilters.add(new QFilter("status", "in", lstStatus));

        // 核销编码不为空
        if (scheme.isNoVerifiBusiNoEmpty()) {
            // Compares against a single-space string.
            lstFilters.add(new QFilter(BIZNUM, "!=", " "));
        }
        // 只取有效的记录
        lstFilters.add(new QFilter("uneffectivedate", "=", BalanceTransferUtils.getEndDate()));

        // 核算维度
        if (scheme.getAssgrpIdList() != null && scheme.getAssgrpIdList().size() > 0) {
            lstFilters.add(new QFilter(ASSGRP, "in", scheme.getAssgrpIdList()));
        }

        // 加入页面补充的凭证过滤条件
        if (scheme.getVchQFilterFromPage() != null) {
            voucherFilters.add(scheme.getVchQFilterFromPage());
        }

        // 只核销指定的记录
        if (scheme.getReciprocalIdList() != null && scheme.getReciprocalIdList().size() > 0) {
            lstFilters.add(new QFilter("id", "in", scheme.getReciprocalIdList()));
        }
        // 设置期间过滤条件
        // 起始期间
        QFilter periodFilter = null;
        // Each bound applies only when it is set and positive; with both set, the filter is start
        // AND end.
        if (scheme.getStartPeriod() != null && scheme.getStartPeriod() > 0) {
            periodFilter = new QFilter("period", ">=", scheme.getStartPeriod());
        }
        if (scheme.getEndPeriod() != null && scheme.getEndPeriod() > 0) {
            if (periodFilter != null) {
                periodFilter.and(new QFilter("period", "<=", scheme.getEndPeriod()));
            } else {
                periodFilter = new QFilter("period", "<=", scheme.getEndPeriod());
            }
        }
        // 核销起始期间不晚于初始化结束期间时，同时包含期初余额（期间为0）的记录
        if (scheme.getStartPeriod() != null) {
            // Takes the smallest finished initialization period for this org and book type. If
            // that period is nonzero and the start period is not after it, period-0 rows are ORed
            // in. For example, start 5 and init period 8 give (period >= 5 and period <= end) or
            // period = 0.
            String sql = String.format(
                    "select min(fendinitperiod) mpid from t_gl_reci_init_state where forgid = %s and fbooktypeid = %s and fisendinit = '1'",
                    scheme.getOrg(), scheme.getBookType());
            try (DataSet initState = DB.queryDataSet("fi.gl.ReciprocalAcctQueryRpt.initstate", DBRoute.of("gl"),
                    sql)) {
                for (Row row : initState) {
                    long mpid = row.getLong("mpid");
                    long spid = Long.parseLong(String.valueOf(scheme.getStartPeriod()));
                    if (mpid != 0 && spid <= mpid) {
                        if (periodFilter != null) {
                            periodFilter = periodFilter.or(new QFilter("period", "=", 0));
                        } else {
                            periodFilter = new QFilter("period", "=", 0);
                        }
                        // The aggregate returns at most one row, so the loop exits after the first
                        // match.
                        break;
                    }
                }
            }
        }

        if (periodFilter != null) {
            // The same filter object is added to both lists, so vouchers are restricted to the
            // same periods as the records.
            lstFilters.add(periodFilter);
            voucherFilters.add(periodFilter);
        }

        voucherFilters.add(new QFilter("ispost", "=", true));

        return new Tuple<List<QFilter>, List<QFilter>>(lstFilters, voucherFilters);
    }

    /**
     * Returns an empty list when no account view has one of the given master ids.
     */
    private List<Long> getAccountIds(List<Long> accountMasterIdList) {
        QFilter masterIdFilter = new QFilter(MASTERID, "in", accountMasterIdList);

        DataSet accountDateSet = QueryServiceHelper.queryDataSet("ReciprocalEngine.getFilters.queryacct", "bd_accountview",
                "id", new QFilter[]{masterIdFilter}, null);
        List<Long> accountIds = new ArrayList<Long>();
        for (Row row : accountDateSet) {
            accountIds.add(row.getLong("id"));
        }
        return accountIds;
    }

    /**
     * 获取排序字段
     * @param scheme
     * @return
     */
    private String getOrderString(ReciprocalScheme scheme) {
        // Sorts rows within each account/assgrp/currency/sourcetype group by ascending absolute
        // balance. verifiOrder "0" then orders by business date before business number; any other
        // value, including null, puts the number first. createtime is the final tie-breaker.
        StringBuilder orderFields = new StringBuilder();
        orderFields.append(
                "org, booktype, account, assgrp, currency, sourcetype, abs(amountbal)");
        if ("0".equals(scheme.getVerifiOrder())) {
            orderFields.append(",bizdate, biznum");
        } else {
            orderFields.append(",biznum, bizdate");
        }

        orderFields.append(",createtime");
        return orderFields.toString();
    }

}
