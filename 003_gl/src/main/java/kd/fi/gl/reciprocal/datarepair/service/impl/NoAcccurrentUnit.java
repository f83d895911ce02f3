/*
 * Finds voucher entries on accounts with reciprocal checking turned on that have no matching row
 * in t_gl_acccurrent, shows them as report rows, and repairs them by passing voucher ids to
 * ReciprocalUtils.processReciprocalRecord. queryCheckDataSet builds the result and stores its
 * cache id in the report distributed cache under pageId plus "NoAcccurrentUnit". repairByCondition
 * reads that cache id back, so it only works after a query has run for the same page. Repair
 * splits the distinct voucher ids into batches, runs full batches on an eight-thread pool and runs
 * the leftover batch on the calling thread, while getColums lays out the report over the selected
 * fields.
 */
package kd.fi.gl.reciprocal.datarepair.service.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.impl.ThreadPoolImpl;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.reciprocal.datarepair.service.AbstractDataCheckAndRepairService;
import kd.fi.gl.reciprocal.datarepair.util.ReciprocalDataRepairUtil;
import kd.fi.gl.util.GLUtil;

public class NoAcccurrentUnit extends AbstractDataCheckAndRepairService {
    /**
     * The column aliases here become the dataset field names, and they must match the column keys
     * in getColums; repairByCondition reads the "id" alias to collect voucher ids.
     */
    private static final String VOUCHERENTYFIELD = " ve.fid id,ve.fentryid entry ,vc.forgid org ,vc.fbooktypeid booktype,vc.fnumber number,"
            + "ve.fperiodid period,ve.faccountid account ,ve.fassgrpid assgrp,ve.foriginalcredit originalcredit,"
            + "ve.foriginaldebit originaldebit,ve.flocalcredit localcredit,ve.flocaldebit localdebit,ve.fdescription description";


    private static final Log logger = LogFactory.getLog(NoAcccurrentUnit.class);

    @Override
    public String repairSelected(String checkType, List<Long> selectedIds) {
        // A null or empty selection returns a localized prompt instead of repairing; an empty
        // string is returned once processing has run.
        if (CollectionUtils.isEmpty(selectedIds)) {
            return ResManager.loadKDString("请选择需要修复的行", "ReciprocalDataCheckAndRepairPlugin_7", "fi-gl-common");
        }
        // The set drops duplicate ids, so a voucher selected through several of its entries is
        // processed once.
        Set<Long> vchSet = new HashSet<>(selectedIds);
        ReciprocalUtils.processReciprocalRecord(vchSet);
        return "";
    }

    @SuppressWarnings("unchecked")
    @Override
    public String repairByCondition(ReportQueryParam param) {
        Map<String, Object> customParam = param.getCustomParam();
        String pageId = (String) customParam.get("pageId");
        // This key must be built the same way as in queryCheckDataSet, or the cache id of the
        // checked rows is not found.
        String cacheKey = pageId + "NoAcccurrentUnit";
        DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.report);
        String cacheId = distributeCache.get(cacheKey);

        // The cached result is rebuilt as a fresh DataSet, so repair covers exactly the rows of
        // the last query for this page.
        DataSet dataSet = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create(this.getClass().getName() + "#repairByCondition"), true);

        String checkType = (String) param.getFilter().getValue("checktype");
        logger.info("=============== repairing reciprocal data....");

        int totalCnt = 0;
        int threadCnt = 8;
        // Fixed pool of eight threads with an unbounded work queue; allowCoreThreadTimeOut lets
        // even core threads end after ten idle seconds.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(threadCnt, threadCnt, 10, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            private AtomicInteger atomicInteger = new AtomicInteger(0);

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "fi.gl.reciprocal.repair-" + atomicInteger.incrementAndGet());
            }
        });
        executor.allowCoreThreadTimeOut(true);
        ThreadPool threadPool = new ThreadPoolImpl(ThreadLifeCycleManager.wrapExecutorService(executor));
        // Capacity equals the thread count, so put blocks the producer once eight batches are
        // outstanding; each finished task polls one element, so the queue size tracks batches
        // still in flight.
        BlockingQueue<MyTask> taskQueue = new LinkedBlockingQueue<>(threadCnt);

        // Batch size comes from a system property with default 1999; a non-numeric value makes
        // parseInt throw before any repair starts.
        int batchRepairSize = Integer.parseInt(AppHelper.getSystemProperty("fi.gl.reciprocal.repair.batch", "1999"));
        int taskIndex = 0;
        // Distinct ids are needed because the check rows are per entry, and a voucher with several
        // missing entries would otherwise be queued more than once.
        DataSet idDS = dataSet.select("id").distinct();
        List<Long> batchVchIds = new ArrayList<>(batchRepairSize);
        while (idDS.hasNext()) {
            long vid = idDS.next().getLong("id");
            batchVchIds.add(vid);
            // Example with 4500 distinct ids and batch 1999: tasks 1 and 2 each take 1999 ids on
            // the pool, and the remaining 502 are handled after the loop.
            if(batchVchIds.size() >= batchRepairSize) {
                totalCnt += batchVchIds.size();
                taskIndex++;
                // The list is copied because batchVchIds is cleared and reused right after the
                // task is submitted.
                MyTask task = new MyTask(checkType, new ArrayList<>(batchVchIds), taskQueue, taskIndex);
                try {
                    // The slot is taken before execute so the task's later poll always finds an
                    // element to remove and the wait loop below cannot end early.
                    taskQueue.put(task);
                } catch (InterruptedException e) {
                    logger.error(e);
                }
                threadPool.execute(task);
                batchVchIds.clear();
            }
        }

        // The last partial batch runs synchronously on this thread; its log line shows the index
        // of the last pool task, not a new one.
        if(!batchVchIds.isEmpty()) {
            totalCnt += batchVchIds.size();
            logger.info("had repair batch count: {}, taskIndex: {}", batchVchIds.size(), taskIndex);
            repairSelected(checkType, batchVchIds);
        }

        // Polls once a second until every pool task has released its slot; the synchronous batch
        // has already finished by this point.
        while(taskQueue.size() > 0) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                logger.error(e);
            }
        }
        threadPool.close();
        logger.info("=============== finished this repair task, total count: {}", totalCnt);

        return "";
    }

    /**
     * Repairs one batch on a pool thread through a new service instance, then frees a slot in the
     * shared queue.
     */
    private static class MyTask implements Runnable {
        private final String taskType;
        private final List<Long> vids;
        private final BlockingQueue<MyTask> queue;
        private final int taskIndex;

        public MyTask(String taskType, List<Long> vids, BlockingQueue<MyTask> queue, int taskIndex) {
            this.taskType = taskType;
            this.vids = vids;
            this.queue = queue;
            this.taskIndex = taskIndex;
        }

        @Override
        public void run() {
            new NoAcccurrentUnit().repairSelected(taskType, vids);
            logger.info("had repair batch count: {}, taskIndex: {}", vids.size(), taskIndex);
            // Removes any one element rather than this task itself; only the queue size matters to
            // the producer and the wait loop.
            queue.poll();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public DataSet queryCheckDataSet(ReportQueryParam param) {
        FilterInfo filterInfo = param.getFilter();
        Long orgId = filterInfo.getLong("org");
        Long bookTypeId = filterInfo.getLong("booktype");
        // An organization without a book type is rejected, because the per-account queries below
        // filter on both.
        if (orgId != null && orgId != 0 && (bookTypeId == null || bookTypeId == 0)) {
            throw new KDBizException(ResManager.loadKDString("请选择账簿类型", "ReciprocalDataCheckAndRepairPlugin_4", "fi-gl-common"));
        }
        // At most 100000 rows by default; a positive querynumber filter replaces the cap, while
        // zero or negative keeps the default.
        int limitSize = 100000;
        FilterInfo filter = param.getFilter();
        if (filter.containProp("querynumber")) {
            int queryNum = filter.getInt("querynumber");
            if (queryNum > 0) {
                limitSize = queryNum;
            }
        }
        logger.info("queryCheckDataSet_limitsize:{}", limitSize);
        DataSet resultDt = null;
        // With an organization, queries run per reciprocal account and per period on the "fi"
        // route, so the row cap can stop the work early.
        if (orgId != null && orgId != 0) {
            QFilter orgFilter = new QFilter("org", "=", orgId);
            QFilter bookTypeFilter = new QFilter("booktype", "=", bookTypeId);
            QFilter isEndInit = new QFilter("isendinit", "=", true);
            //查询已结束初始化的科目
            DynamicObjectCollection initAccDyn = QueryServiceHelper.query("gl_reci_init_state", "account.masterid accmasterid, account.id accid, account.number accnumber, endinitperiod", new QFilter[]{orgFilter, bookTypeFilter, isEndInit});
            int totalCount = 0;
            // Each row is an account whose reciprocal initialization has ended for this
            // organization and book type.
            for (int i = 0; i < initAccDyn.size(); i++) {
                logger.info("=====queryprogress orgid:{}. account:{}/{}", orgId, i + 1, initAccDyn.size());

                DynamicObject reciInit = initAccDyn.get(i);
                long acctMasterId = reciInit.getLong("accmasterid");
                long accId = reciInit.getLong("accid");
                String accNumber = reciInit.getString("accnumber");

                //取科目各版本中启用往来核算的科目id
                DynamicObjectCollection accDy = AccountVersionUtil.listAccountFullVersion(accId, acctMasterId, accNumber,
                        orgId, "id,accheck");
                // An account can have several versions; only version ids with accheck set are
                // searched, since entries may point at any of them.
                List<Object> accountIds = accDy.stream().filter(x -> x.getBoolean("accheck")).map(accRow -> accRow.getLong("id")).collect(Collectors.toList());
                //生成筛选条件
                if (!accountIds.isEmpty()) {
                    // An empty id list skips the account, because an empty IN clause would not
                    // select anything useful.
                    long endInitPeriod = reciInit.getLong("endinitperiod");
                    // 查询出结束初始化期间及之后的期间列表
                    List<Long> availablePeriods = PeriodUtil.getAvailableEndPeriodIds(">=", endInitPeriod, new Long[]{orgId});
                    // The period list starts at the end-of-initialization period; it is added
                    // explicitly if the helper did not return it.
                    if(!availablePeriods.contains(endInitPeriod)) {
                        availablePeriods.add(endInitPeriod);
                    }
                    for (Long period: availablePeriods) {
                        SqlBuilder sql = new SqlBuilder();
                        sql.append("select " + VOUCHERENTYFIELD);
                        sql.append(" from t_gl_voucherentry ve join t_gl_voucher vc on ve.fid = vc.fid ");
                        sql.append(" left join t_gl_acccurrent acct on acct.fvchentryid = ve.fentryid  ");
                        // Both the entry and the voucher header are filtered on organization and
                        // period, with parameters in placeholder order.
                        sql.append(" where vc.fbooktypeid = ? and ve.forgid =? and ve.fperiodid = ? and vc.forgid = ? and vc.fperiodid = ? ",
                                bookTypeId, orgId, period, orgId, period);
                        sql.appendIn("and ve.faccountid ", accountIds);
                        // The left join with a null acccurrent id keeps only entries that have no
                        // reciprocal record.
                        sql.append("and vc.fbillstatus != 'A' and acct.fid is null");

                        DataSet voucherDt = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"), sql);

                        if(!voucherDt.isEmpty()) {
                            // Counting runs on a copy so voucherDt is not consumed before it is
                            // unioned.
                            int count = voucherDt.copy().count("id", false);
                            if (count > limitSize - totalCount) {
                                // Example: cap 100000, 99000 rows so far, this period has 3000:
                                // only 1000 rows are kept, yet totalCount becomes 102000 because
                                // the full count is added, which triggers the breaks below.
                                voucherDt = voucherDt.limit(0, limitSize - totalCount);
                            }
                            totalCount += count;
                            resultDt = resultDt == null ? voucherDt : resultDt.union(voucherDt);
                        }
                        if (totalCount >= limitSize) {
                            break;
                        }
                    }
                    // Leaves the account loop as well once the cap is reached inside the period
                    // loop.
                    if (totalCount >= limitSize) {
                        break;
                    }
                }

            }
            if (resultDt != null) {
                // The logged totalCount can exceed the real result size because it adds full
                // counts before trimming.
                logger.info("queryCheckDataSet_totalCount:{}, limitsize:{}, resultDt size: {}", totalCount, limitSize, resultDt.copy().count("id",
                        false));
            }
        } else {
            // Without an organization, one query on the "gl" route covers all organizations and
            // book types, and no row cap applies.
            StringBuilder sb = new StringBuilder();
            sb.append("select ").append(VOUCHERENTYFIELD)
                    .append(" from t_gl_voucherentry ve join t_gl_voucher vc on ve.fid = vc.fid join t_bd_account acc on ve.faccountid = acc.fid ")
                    .append(" and acc.faccheck = '1' join t_gl_reci_init_state reit on acc.fmasterid = reit.faccountid and reit.fisendinit = '1' and reit.forgid = vc.forgid and reit.fbooktypeid = vc.fbooktypeid and vc.fperiodid >= reit.fendinitperiod")
                    .append(" left join t_gl_acccurrent acct on acct.fvchentryid = ve.fentryid where 1 =1 ");
            if (orgId != null && orgId != 0) {
                sb.append(" and vc.forgid = ").append(orgId);
                sb.append(" and vc.fbooktypeid = ").append(bookTypeId);
            }
            sb.append(" and vc.fbillstatus != 'A' and acct.fid is null ");
            resultDt = DB.queryDataSet("NoAcccurrentUnit_queryCheckDataSet", DBRoute.of("gl"), sb.toString());
        }
        // When no period returned rows, an empty dataset is used, so a cache id is still stored
        // for the page.
        DataSet dataSet = resultDt == null ? GLUtil.getEmptyDS(this.getClass()) : resultDt;

        //缓存数据
        Map<String, Object> customParam = param.getCustomParam();
        String pageId = (String) customParam.get("pageId");
        String cacheKey = pageId + "NoAcccurrentUnit";

        // A copy is cached so the returned dataSet stays unread for the report; the cache id is
        // what repairByCondition later loads.
        CachedDataSet cachedDataSet = dataSet.copy().cache(CacheHint.getDefault());
        String cacheId = cachedDataSet.getCacheId();
        DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.report);
        distributeCache.put(cacheKey, cacheId);

        return dataSet;
    }

    @Override
    public List<AbstractReportColumn> getColums(List<AbstractReportColumn> columns) {
        // Organization and period come first, then the columns passed in, then voucher number, the
        // four amounts, description and ids.
        List<AbstractReportColumn> customColumns = new ArrayList<>(8);

        LocaleString orgName = new LocaleString(ResManager.loadKDString("组织", "NoAcccurrentUnit_0", "fi-gl-common"));
        // The org field holds an id, displayed as the name of the bos_org record.
        ReportColumn orgColumn = ReciprocalDataRepairUtil.createColumn(orgName, "org", "basedata", Boolean.FALSE);
        orgColumn.setEntityId("bos_org");
        orgColumn.setDisplayProp("name");
        customColumns.add(orgColumn);

        LocaleString periodName = new LocaleString(ResManager.loadKDString("期间", "NoAcccurrentUnit_1", "fi-gl-common"));
        ReportColumn periodColumn = ReciprocalDataRepairUtil.createColumn(periodName, "period", "basedata", Boolean.FALSE);
        periodColumn.setEntityId("bd_period");
        customColumns.add(periodColumn);

        customColumns.addAll(columns);

        LocaleString voucherNumberName = new LocaleString(ResManager.loadKDString("凭证号", "NoAcccurrentUnit_2", "fi-gl-common"));
        ReportColumn voucherNumberColumn = ReciprocalDataRepairUtil.createColumn(voucherNumberName, "number", "text", Boolean.FALSE);
        customColumns.add(voucherNumberColumn);

        LocaleString originaldebitName = new LocaleString(ResManager.loadKDString("原币借方金额", "NoAcccurrentUnit_3", "fi-gl-common"));
        ReportColumn originaldebitColumn = ReciprocalDataRepairUtil.createColumn(originaldebitName, "originaldebit", "amount", Boolean.FALSE);
        customColumns.add(originaldebitColumn);

        LocaleString originalcreditName = new LocaleString(ResManager.loadKDString("原币贷方金额", "NoAcccurrentUnit_4", "fi-gl-common"));
        ReportColumn originalcreditColumn = ReciprocalDataRepairUtil.createColumn(originalcreditName, "originalcredit", "amount", Boolean.FALSE);
        customColumns.add(originalcreditColumn);

        LocaleString localdebitName = new LocaleString(ResManager.loadKDString("本位币借方金额", "NoAcccurrentUnit_5", "fi-gl-common"));
        ReportColumn localdebitColumn = ReciprocalDataRepairUtil.createColumn(localdebitName, "localdebit", "amount", Boolean.FALSE);
        customColumns.add(localdebitColumn);

        LocaleString localcreditName = new LocaleString(ResManager.loadKDString("本位币贷方金额", "NoAcccurrentUnit_6", "fi-gl-common"));
        ReportColumn localcreditColumn = ReciprocalDataRepairUtil.createColumn(localcreditName, "localcredit", "amount", Boolean.FALSE);
        customColumns.add(localcreditColumn);

        LocaleString descName = new LocaleString(ResManager.loadKDString("摘要", "NoAcccurrentUnit_7", "fi-gl-common"));
        ReportColumn descColumn = ReciprocalDataRepairUtil.createColumn(descName, "description", "text", Boolean.FALSE);
        descColumn.setDisplayProp("number");
        customColumns.add(descColumn);

        LocaleString idName = new LocaleString(ResManager.loadKDString("凭证id", "NoAcccurrentUnit_8", "fi-gl-common"));
        // The id column supplies the voucher ids that a selection repair passes to repairSelected.
        ReportColumn idColumn = ReciprocalDataRepairUtil.createColumn(idName, "id", "text", Boolean.FALSE);
        customColumns.add(idColumn);

        LocaleString entryIdName = new LocaleString(ResManager.loadKDString("凭证分录id", "NoAcccurrentUnit_9", "fi-gl-common"));
        ReportColumn entryIdColumn = ReciprocalDataRepairUtil.createColumn(entryIdName, "entry", "text", Boolean.FALSE);
        customColumns.add(entryIdColumn);
        return customColumns;
    }

}
