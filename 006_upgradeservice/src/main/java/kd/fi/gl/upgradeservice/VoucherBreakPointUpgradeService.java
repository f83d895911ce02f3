/*
 * Upgrades the voucher break-point log table t_gl_voucherbreakpoint using one producer thread and
 * a consumer that share a bounded queue. The entry point serialises runs on the class lock and
 * returns success at once when the table has no rows. Otherwise it starts the producer and
 * consumer on the platform thread pool and blocks until the consumer's finish latch opens. The
 * producer pages through the table by ascending fid and cuts each page into tasks. Each task, in
 * its own new transaction, deletes rows that have no new voucher number and fills the book type
 * and current voucher number from gl_voucher for rows that lack them. Tasks add to the producer's
 * update and delete counters, which feed the result message, and a shared abort flag makes later
 * tasks skip their work after a failure or a cancel property.
 */
package kd.fi.gl.upgradeservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.gl.util.threads.Consumer;
import kd.fi.gl.util.threads.Producer;

/**
 * 凭证断号调整日志升级
 * <p>       1.没有新凭证号的断号日志直接删除
 * <p>       2.将断号日志对应的当前凭证号回写，字段fcurvoucherno
 * <p>       3.将账簿类型回写到断号日志中，字段fbooktypeid</p>
 */
public class VoucherBreakPointUpgradeService implements IUpgradeService {
    /**
     * Base name of the run; the request id is appended to it to form the task identifier used in
     * log lines and in the producer's cancel key.
     */
    private static final String UPGRADE_TASKNAME = "VoucherBreakPointUpgradeServiceTask";
    /**
     * Passed to the Consumer constructor as its parallelism argument.
     */
    private static final int THREAD_PARALLELISM = 8;
    /**
     * Capacity of the fair task queue. When 64 tasks are waiting, the producer's offer fails and
     * it sleeps before retrying, which bounds how many row batches are held in memory.
     */
    private static final int DEFAULT_CAPACITY = 64;
    private final static Log LOG = LogFactory.getLog(VoucherBreakPointUpgradeService.class);

    /**
     * The version, iteration, dbKey and file name arguments are not used. The class-level lock
     * makes concurrent calls within one JVM run one after another.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result;
        synchronized (VoucherBreakPointUpgradeService.class) {
            result = doUpgrade();
        }
        return result;
    }

    private UpgradeResult doUpgrade() {
        deleteNotAdjustData();
        //检测是否需要跑升级
        boolean isNeedUpgrade = checkVoucherBreakPointHasData();
        // An empty table still gets a success result, with both counts set to zero and formatted
        // through the same message pattern as a real run.
        if (!isNeedUpgrade) {
            LOG.info(UPGRADE_TASKNAME + " upgrade no need.");
            UpgradeResult result = new UpgradeResult();
            result.setSuccess(true);
            long updateRowCount = 0L;
            long deleteRowCount = 0L;
            String log = String.format(getSuccessMsgPattern(), updateRowCount, deleteRowCount);
            LOG.info(log);
            result.setLog(log);
            return result;
        }
        long start = System.currentTimeMillis();
        UpgradeResult result;
        try {
            result = doUpgradeParallel();
        } catch (Exception e) {
            result = new UpgradeResult();
            result.setSuccess(false);
            result.setErrorInfo(e.getMessage());
            result.setLog(getFailedMsg());
            LOG.error(UPGRADE_TASKNAME + " upgrade failed:" + e.getMessage(), e);
        }
        long end = System.currentTimeMillis();
        LOG.info("doUpgradeParallel cost: {} ms", (end - start));
        return result;
    }

    private String getFailedMsg() {
        return ResManager.loadKDString("凭证断号调整日志升级账簿类型和当前凭证号字段失败", "VoucherBreakPointUpgradeService_1",
                "fi-gl-upgradeservice");
    }

    /**
     * The pattern uses positional arguments, %1$s for the updated row count and %2$s for the
     * deleted row count, so callers must pass them in that order.
     */
    private String getSuccessMsgPattern() {
        return ResManager.loadKDString("凭证断号调整日志升级账簿类型和当前凭证号字段成功, 更新行数:%1$s, 删除行数:%2$s", "VoucherBreakPointUpgradeService_0",
                "fi-gl-upgradeservice");
    }

    /**
     * 只记录清理开始的日志，不删除任何数据。
     */
    private void deleteNotAdjustData() {
        long start = System.currentTimeMillis();
        LOG.info("voucherbreakpoint notadjust data clear start");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.DATE, -1);
    }

    /**
     * Returns only after the consumer signals completion, so the counters read afterwards include
     * every task that ran.
     */
    private UpgradeResult doUpgradeParallel() {
        Tuple<VoucherBreakPointUpgradeProducer, Consumer> producerAndConsumer = prepareProducerAndConsumer();
        VoucherBreakPointUpgradeProducer producer = producerAndConsumer.item1;
        Consumer consumer = producerAndConsumer.item2;
        //使用线程池框架，启动线程
        ThreadPools.executeOnceIncludeRequestContext(
                "fi-gl-updatevoucherbreakpoint-producer",
                producer, OperationContext.get());
        ThreadPools.executeOnceIncludeRequestContext(
                "fi-gl-updatevoucherbreakpoint-consumer",
                consumer, OperationContext.get());
        String taskIdentifier = producer.getTaskIdentifier();
        try {
            // Blocks the caller until the consumer's finish latch opens; no timeout is applied.
            consumer.getFinishLatch().await();
            LOG.info(taskIdentifier + " upgrade success");
        } catch (InterruptedException e) {
            LOG.error(taskIdentifier + " failed to upgrade on " + e.getMessage(), e);
            // The interrupt is turned into a KDBizException, which doUpgrade catches and reports
            // as a failed result.
            throw new KDBizException(e.getMessage());
        }
        //封装结果信息
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        //更新行数
        long updateRowCount = producer.getUpdateRowCount();
        //删除行数
        long deleteRowCount = producer.getDeleteRowCount();
        String log = String.format(getSuccessMsgPattern(), updateRowCount, deleteRowCount);
        LOG.info(log);
        result.setLog(log);
        return result;
    }

    private Tuple<VoucherBreakPointUpgradeProducer, Consumer> prepareProducerAndConsumer() {
        // 初始化任务队列
        BlockingQueue<Callable> taskQueue = new ArrayBlockingQueue<>(DEFAULT_CAPACITY, true);
        // 停止标识，所有任务共享
        AtomicBoolean isAbort = new AtomicBoolean(false);
        //升级任务名加上请求ID
        String taskIdentifier = UPGRADE_TASKNAME + RequestContext.getOrCreate().getRequestId();
        // The identifier is the task name followed by the request id, e.g.
        // VoucherBreakPointUpgradeServiceTask plus request id R gives the cancel key
        // fi.gl.batchprocess.VoucherBreakPointUpgradeServiceTaskR.iscancel.
        VoucherBreakPointUpgradeProducer producer = new VoucherBreakPointUpgradeProducer(taskQueue, taskIdentifier,
                isAbort);
        Consumer consumer = new Consumer(taskQueue, taskIdentifier, THREAD_PARALLELISM, producer, isAbort);
        // set consumer
        producer.setConsumer(consumer);
        return Tuple.create(producer, consumer);
    }

    /**
     * 检查凭证断号调整日志是否有数据
     */
    private boolean checkVoucherBreakPointHasData() {
        // TOP 1 limits the probe to a single row. rs.next() is true exactly when the table holds
        // at least one row.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select TOP 1 fid from t_gl_voucherbreakpoint where 1 = 1");
        boolean isNeedUpgrade = DB.query(DBRoute.of("fi"), sqlBuilder, rs -> {
            return rs.next();
        });
        return isNeedUpgrade;
    }

    /**
     * Reads the break-point table page by page, keyed on fid, and turns each page into
     * VoucherBPUpdateTask items on the shared queue. run() repeats until a query returns no rows,
     * the cancel property is set, or an exception aborts the run.
     */
    private static class VoucherBreakPointUpgradeProducer extends Producer {

        /**
         * Starting cursor. Only rows with fid greater than this value are read, so the default -1
         * covers every non-negative id, and setting the property resumes the scan after a chosen
         * id.
         */
        private static String initstartid_Key = "fi.gl.voucherbreakpoint.initstartid";
        private static String initstartid_Default = "-1";

        private static String batchQuerySize_Key = "fi.gl.voucherbreakpoint.batchidscnt";
        /**
         * Default number of rows fetched per query.
         */
        private static String batchQuerySize_Default = "100000";

        private static String batchUpdateSize_Key = "fi.gl.voucherbreakpoint.batchidscnt";
        /**
         * Default number of rows per queued task.
         */
        private static String batchUpdateSize_Default = "999";

        /**
         * Highest fid read so far; the next query starts after it. Only the producer thread reads
         * or writes it.
         */
        private long voucherBKIdCursor = -1;

        //断号模型标识
        private static String voucherBreakPoint_formId = "gl_voucherbreakpoint";

        //断号模型属性
        private static String voucherBreakPoint_SelectFields = "id,voucherid,newvoucherno,booktypeid,curvoucherno";
        //凭证模型属性
        private static String voucher_SelectFields = "id,booktype,billno";

        //起停标识key
        private static String isForceCancel_Task_Key = "fi.gl.voucherbp.task.iscancel";
        /**
         * The task key is one fixed property that every task checks before running. This pattern
         * is formatted with the task identifier and checked by the producer before each page.
         */
        private static String isForceCancel_BatchPorcess_Key_Pattern = "fi.gl.batchprocess.%s.iscancel";

        /**
         * Atomic because tasks on several consumer threads add to them; the service reads them
         * once the finish latch opens.
         */
        private AtomicLong totalUpdateCnt = new AtomicLong(0L);
        private AtomicLong totalDeleteCnt = new AtomicLong(0L);

        //producer日志前缀
        private final String producerLogPrefix = "producer for " + taskIdentifier;

        public VoucherBreakPointUpgradeProducer(BlockingQueue<Callable> sharedQueue,
                                                String taskIdentifier, AtomicBoolean isAbort) {
            super(sharedQueue, taskIdentifier, isAbort);
        }

        @Override
        public void run() {
            startTick = System.currentTimeMillis();
            // Reset from the property at every start, so a rerun begins from the configured id
            // again, not from where an earlier run stopped.
            voucherBKIdCursor = Long.parseLong(AppHelper.getSystemProperty(initstartid_Key, initstartid_Default));
            int cycle = 0;
            boolean allFinishProduced;
            try {
                do {
                    // 检测是否可以中断程序
                    String keyOfForceCancel = String.format(isForceCancel_BatchPorcess_Key_Pattern, taskIdentifier);
                    LOG.info(producerLogPrefix + ", force cancel property key:" + keyOfForceCancel);
                    boolean isForceCancel = isForceCancel(keyOfForceCancel);
                    // Returning here stops producing only. Tasks already queued still run unless
                    // the task-level cancel key or the abort flag stops them.
                    if (isForceCancel) {
                        LOG.error(producerLogPrefix + "producer: ABORT on force cancel");
                        return;
                    }
                    // Re-read on every page, so changing the properties takes effect from the next
                    // query.
                    int batchQuerySize = Integer.parseInt(AppHelper.getSystemProperty(batchQuerySize_Key,
                            batchQuerySize_Default));
                    int batchUpdateSize = Integer.parseInt(AppHelper.getSystemProperty(batchUpdateSize_Key,
                            batchUpdateSize_Default));
                    allFinishProduced = produceTask(cycle, batchQuerySize, batchUpdateSize);
                } while (!allFinishProduced);
            } catch (Exception e) {
                LOG.error(producerLogPrefix + "producer: ABORT on error:" + e.getMessage(), e);
                // Raising the shared abort flag makes every task that has not yet started return
                // without touching the database.
                consumer.getIsAbort().getAndSet(true);
            } finally {
                // Runs on every exit path, whether the run ended normally, was cancelled or
                // failed, so production is always marked as finished.
                isAllTaskProduced.getAndSet(true);
                LOG.info(producerLogPrefix + "producer keep alive during: " + (System.currentTimeMillis() - startTick));
            }
        }

        /**
         * Returns true only when no rows exist after the cursor. Otherwise it queues every row of
         * the page and returns false, so run() queries again from the advanced cursor.
         */
        private boolean produceTask(int cycle, int batchQuerySize, int batchUpdateSize) throws InterruptedException {
            SqlBuilder sqlBuilder = new SqlBuilder();
            // The page size is concatenated into the SQL while the cursor is bound as a parameter.
            // Ordering by fid lets the cursor advance monotonically, so no row is read twice
            // across pages.
            sqlBuilder.append("select top " + batchQuerySize + " fid,fvoucherid,fnewvoucherno,fbooktypeid,fcurvoucherno ");
            sqlBuilder.append(" from t_gl_voucherbreakpoint ");
            sqlBuilder.append(" where fid > ? ", voucherBKIdCursor);
            sqlBuilder.append(" order by fid ");
            // 指定sql
            // 游标执行，循环更新
            try (DataSet voucherBreakPointDs = DB.queryDataSet(Producer.class
                            + ".fullBatchUpdate",
                    DBRoute.of("fi"), sqlBuilder);) {
                cycle++;
                if (voucherBreakPointDs.hasNext()) {//入口校验，要执行
                    LOG.info(producerLogPrefix + "producer: batch:" + cycle);
                } else {
                    LOG.info(producerLogPrefix + "producer: end, cost:" + (System.currentTimeMillis() - startTick));
                    return true;
                }
                // Reused within the page: addTaskQueue clears it after copying the values into
                // each new task.
                Map<Long, VoucherBPUpdateParam> params = new HashMap<>(batchUpdateSize);
                while (voucherBreakPointDs.hasNext()) {
                    Row row = voucherBreakPointDs.next();
                    long vbkId = row.getLong("fid");
                    params.put(vbkId, new VoucherBPUpdateParam(vbkId, row.getLong("fvoucherid"), row.getString("fnewvoucherno"),
                            row.getLong("fbooktypeid"), row.getString("fcurvoucherno")));
                    //更新游标位置
                    if (vbkId > voucherBKIdCursor) {
                        voucherBKIdCursor = vbkId;
                    }
                    // Example: with a page of 100000 rows and a batch size of 999, this emits 100
                    // full tasks (99900 rows), and the remaining 100 rows go to the final call
                    // after the loop.
                    if (params.size() < batchUpdateSize) {
                        continue;
                    }
                    // 生产任务，放到队列
                    addTaskQueue(params, cycle, voucherBKIdCursor);
                }
                // 最后不足一批的也生成一个任务
                addTaskQueue(params, cycle, voucherBKIdCursor);
            }

            return false;
        }

        /**
         * The rows are copied into a new list before the map is cleared, so the task keeps its own
         * batch. The offer does not block; while the queue is full the producer sleeps two seconds
         * and retries. An interrupt during that sleep propagates to run(), which aborts.
         */
        private void addTaskQueue(Map<Long, VoucherBPUpdateParam> params, int cycle, long voucherBKIdCursor) throws InterruptedException {
            if (!params.isEmpty()) {
                // Index from the inherited task counter, used only to label the task in logs.
                int curTaskIndex = produceTaskCnt.incrementAndGet();
                List<VoucherBPUpdateParam> voucherBpUpdateParams = new ArrayList<>(params.values());
                VoucherBPUpdateTask newTask = new VoucherBPUpdateTask(voucherBpUpdateParams, consumer, this,
                        taskIdentifier, curTaskIndex);
                // 清空参数，传递到新生成任务上去，节省内存开销
                params.clear();
                while (!taskQueue.offer(newTask)) {
                    Thread.sleep(2 * 1000);
                }
                LOG.info(String.format(
                        producerLogPrefix +
                                "producer: generate task index: %s with %s in cycle: %s, voucherBP id cursor: %s",
                        produceTaskCnt.get(), voucherBpUpdateParams.size(), cycle, voucherBKIdCursor));
            }
        }

        public String getTaskIdentifier() {
            return taskIdentifier;
        }

        public long getUpdateRowCount() {
            return totalUpdateCnt.get();
        }

        public long getDeleteRowCount() {
            return totalDeleteCnt.get();
        }

        /**
         * Holds one break-point row: its fid, voucher id, new and current voucher numbers and book
         * type. Book type and current voucher number are filled in later from the voucher lookup.
         */
        private static class VoucherBPUpdateParam {
            private Long vbkId;
            private Long voucherid;
            private String newvoucherno;
            private Long booktypeid;
            private String curvoucherno;

            public VoucherBPUpdateParam(Long vbkId, long voucherid, String newvoucherno, long booktypeid, String curvoucherno) {
                this.vbkId = vbkId;
                this.voucherid = voucherid;
                this.newvoucherno = newvoucherno;
                this.booktypeid = booktypeid;
                this.curvoucherno = curvoucherno;
            }

            /**
             * Used only as a lookup holder for one gl_voucher row: vbkId stays null, booktypeid
             * holds the voucher's book type and curvoucherno holds its billno.
             */
            public VoucherBPUpdateParam(Long voucherid, Long booktypeid, String curvoucherno) {
                this.voucherid = voucherid;
                this.booktypeid = booktypeid;
                this.curvoucherno = curvoucherno;
            }

            public Long getVoucherid() {
                return voucherid;
            }

            public String getNewvoucherno() {
                return newvoucherno;
            }

            public Long getBooktypeid() {
                return booktypeid;
            }

            public void setBooktypeid(Long booktypeid) {
                this.booktypeid = booktypeid;
            }

            public String getCurvoucherno() {
                return curvoucherno;
            }

            public void setCurvoucherno(String curvoucherno) {
                this.curvoucherno = curvoucherno;
            }

            /**
             * A single element, matching the one placeholder in the delete statement.
             */
            public Object[] buildDeleteParamArray() {
                return new Object[]{this.vbkId};
            }

            /**
             * The order booktypeid, curvoucherno, vbkId matches the placeholders in the update
             * statement; reordering would write values into the wrong columns.
             */
            public Object[] buildUpdateParamArray() {
                return new Object[]{this.booktypeid, this.curvoucherno, this.vbkId};
            }

            /**
             * Used for the sample row logged when a batch contains rows that already have all
             * values.
             */
            @Override
            public String toString() {
                final StringBuilder sb = new StringBuilder("VoucherBPUpdateParam{");
                sb.append("vbkId=").append(this.vbkId);
                sb.append(", voucherid=").append(this.voucherid);
                sb.append(", newvoucherno='").append(this.newvoucherno).append('\'');
                sb.append(", booktypeid=").append(this.booktypeid);
                sb.append(", curvoucherno='").append(this.curvoucherno).append('\'');
                sb.append('}');
                return sb.toString();
            }
        }

        /**
         * Processes one batch in a fresh transaction. Its results are reported through the
         * producer's and consumer's counters; the return value is always null.
         */
        private static class VoucherBPUpdateTask implements Callable {

            private final List<VoucherBPUpdateParam> batchUpdateParams;//处理完毕后清空以释放内存
            private final Consumer consumer;
            private final VoucherBreakPointUpgradeProducer producer;
            private final String taskIdentifier;
            private final int curTaskIndex;

            public VoucherBPUpdateTask(List<VoucherBPUpdateParam> batchUpdateParams, Consumer consumer,
                                       VoucherBreakPointUpgradeProducer producer, String taskIdentifier, int curTaskIndex) {
                this.batchUpdateParams = batchUpdateParams;
                this.consumer = consumer;
                this.producer = producer;
                this.taskIdentifier = taskIdentifier;
                this.curTaskIndex = curTaskIndex;
            }

            @Override
            public Object call() throws Exception {
                String taskLogPrefix = "producer for " + taskIdentifier;
                long taskTick = System.currentTimeMillis();
                // Setting the global task key aborts this task and, through the shared flag, every
                // later one.
                boolean isForceCancel = isForceCancel(isForceCancel_Task_Key);
                if (isForceCancel) {
                    LOG.error(taskLogPrefix + "consumer,ABORT on force cancel");
                    consumer.getIsAbort().getAndSet(true);
                }
                if (consumer.getIsAbort().get()) {
                    LOG.info(taskLogPrefix + "consumer,worker aborted.");
                    return null;
                }
                // requiresNew isolates each batch. A failure rolls back only this batch's deletes
                // and updates, while batches already committed stay.
                try (TXHandle tx = TX.requiresNew()) {
                    try {
                        // 执行任务
                        int updateRowsCnt = batchUpdate(batchUpdateParams);
                        // 记录更新的行数
                        consumer.getTotalHandleItemCnt().getAndAdd(updateRowsCnt);
                        LOG.info(taskLogPrefix + String.format("consumer,worker task index: %s, update voucher " +
                                        "size: %s, update entry rows: %s, cost: %s.", curTaskIndex, batchUpdateParams.size(),
                                updateRowsCnt, (System.currentTimeMillis() - taskTick)));
                        // The list is cleared only on success, so the failure log below still
                        // reports the batch size.
                        batchUpdateParams.clear();
                    } catch (Exception e) {
                        tx.markRollback();
                        consumer.getIsAbort().getAndSet(true);
                        LOG.error(
                                taskLogPrefix + String.format("consumer,worker update voucher size: %s, failed on : %s",
                                batchUpdateParams.size(), e.getMessage()), e);
                    }
                }
                return null;
            }

            /**
             * Splits the batch into three groups. For example, an empty newvoucherno puts the row
             * in the delete group; a newvoucherno with book type 0 or an empty curvoucherno puts
             * it in the lookup group; a row with both values set is only logged. Returns the batch
             * size, not the number of rows changed.
             */
            private int batchUpdate(List<VoucherBPUpdateParam> batchUpdateParams) {
                List<VoucherBPUpdateParam> notAdjustList = new ArrayList<>(8);
                List<VoucherBPUpdateParam> isAdjustAndNoComlunValueList = new ArrayList<>(8);
                List<VoucherBPUpdateParam> isAdjustAndHasComlunValueList = new ArrayList<>(8);
                for (VoucherBPUpdateParam voucherBPUpdateParam : batchUpdateParams) {
                    // 没有新的当前凭证号，无需调整
                    if (StringUtils.isEmpty(voucherBPUpdateParam.getNewvoucherno())) {
                        notAdjustList.add(voucherBPUpdateParam);
                        continue;
                    }
                    // A book type of null or 0 counts as missing, just like an empty current
                    // voucher number.
                    if (StringUtils.isEmpty(voucherBPUpdateParam.getCurvoucherno())
                            || voucherBPUpdateParam.getBooktypeid() == null ||
                            voucherBPUpdateParam.getBooktypeid() == 0L) { // 无账簿或者当前凭证为空
                        isAdjustAndNoComlunValueList.add(voucherBPUpdateParam);
                        continue;
                    }
                    // 需要调整记录，且有账簿和当前凭证值，
                    isAdjustAndHasComlunValueList.add(voucherBPUpdateParam);
                }
                // 1删除不需要调整的记录，只需要提供fid
                deleteNotAdjustData(notAdjustList);
                // 2 批量调整记录
                queryVoucherDataAndUpdate(isAdjustAndNoComlunValueList);
                // 3 记录日志，只检查是否有这种情况就行
                logSummaryIsAdjustAndHasComlunValueList(isAdjustAndHasComlunValueList);
                return batchUpdateParams.size();
            }

            private void queryVoucherDataAndUpdate(List<VoucherBPUpdateParam> isAdjustAndNoComlunValueList) {
                if (isAdjustAndNoComlunValueList.isEmpty()) {
                    return;
                }

                List<VoucherBPUpdateParam> updateParamList =
                        queryVoucherData(isAdjustAndNoComlunValueList);
                //执行更新操作
                updateAdjustData(updateParamList);
            }

            /**
             * 需要调整记录，无信息包含当前凭证和账簿，
             */
            private List<VoucherBPUpdateParam> queryVoucherData(List<VoucherBPUpdateParam> isAdjustAndNoComlunValueList) {
                // 凭证ID集合
                Set<Long> voucherIdList = isAdjustAndNoComlunValueList.stream().map(VoucherBPUpdateParam::getVoucherid).collect(Collectors.toSet());
                // All distinct voucher ids of the group are looked up in one gl_voucher query with
                // an in filter, so rows sharing a voucher share one lookup entry.
                Map<Long, VoucherBPUpdateParam> voucherIdMap = new HashMap<>(8);
                List<VoucherBPUpdateParam> updateParamList = new ArrayList<>(8);
                Set<Long> notFoundVoucherIdSet = new HashSet<>(8);
                // 按凭证ID查询凭证账簿类型和凭证号
                try (DataSet voucherDs = QueryServiceHelper.queryDataSet(Producer.class
                                        + ".queryVoucherData", "gl_voucher", voucher_SelectFields,
                                new QFilter("id", "in", voucherIdList).toArray(),
                                null);) {
                    while (voucherDs.hasNext()) {
                        Row voucherRow = voucherDs.next();
                        long vid = voucherRow.getLong("id");
                        String voucherno = voucherRow.getString("billno");
                        Long booktypeid = voucherRow.getLong("booktype");
                        VoucherBPUpdateParam voucherInfo = new VoucherBPUpdateParam(vid,
                                booktypeid, voucherno);
                        voucherIdMap.put(vid, voucherInfo);
                    }
                }
                // 封装成更新对象
                for (VoucherBPUpdateParam voucherBPUpdateParam : isAdjustAndNoComlunValueList) {
                    Long voucherid = voucherBPUpdateParam.getVoucherid();
                    VoucherBPUpdateParam voucherInfo = voucherIdMap.get(voucherid);
                    // Rows whose voucher is not found are left out of the update, so their
                    // break-point row stays unchanged; only their voucher ids are logged.
                    if (null != voucherInfo) {
                        // 赋值当前凭证和账簿
                        voucherBPUpdateParam.setBooktypeid(voucherInfo.getBooktypeid());
                        // On the lookup holder, getCurvoucherno returns the voucher's billno.
                        voucherBPUpdateParam.setCurvoucherno(voucherInfo.getCurvoucherno());
                        updateParamList.add(voucherBPUpdateParam);
                        continue;
                    }

                    notFoundVoucherIdSet.add(voucherBPUpdateParam.getVoucherid());
                }
                //记录找不到凭证的数量
                logNotFoundVoucherIdList(notFoundVoucherIdSet);

                return updateParamList;
            }

            /**
             * 没有新的当前凭证号，无需调整
             */
            private void deleteNotAdjustData(List<VoucherBPUpdateParam> notAdjustList) {
                if (notAdjustList.isEmpty()) {
                    return;
                }

                // Executes one delete per row as a batch. The summed affected counts go to the
                // producer's delete counter, which ends up in the success message.
                int[] deleteRowCnts = DB.executeBatch(DBRoute.of("gl"),
                        "" +
                                "delete from t_gl_voucherbreakpoint where fid = ? ", notAdjustList
                                .stream()
                                .map(x -> x.buildDeleteParamArray())
                                .collect(Collectors.toList()));
                final int sum = Arrays.stream(deleteRowCnts).sum();
                producer.totalDeleteCnt.getAndAdd(sum);
            }

            /**
             * 调整账簿id和当前凭证值字段
             */
            private void updateAdjustData(List<VoucherBPUpdateParam> updateParamList) {
                if (updateParamList.isEmpty()) {
                    return;
                }

                // Executes one update per row as a batch, and the summed affected counts go to the
                // producer's update counter.
                int[] updateRowCnts = DB.executeBatch(DBRoute.of("gl"),
                        "" +
                                "update t_gl_voucherbreakpoint set fbooktypeid = ?, fcurvoucherno = ? where fid = ? ", updateParamList
                                .stream()
                                .map(x -> x.buildUpdateParamArray())
                                .collect(Collectors.toList()));
                final int sum = Arrays.stream(updateRowCnts).sum();
                producer.totalUpdateCnt.getAndAdd(sum);
            }

            /**
             * 打印记录，只有记录，无需做满足条件的插入
             */
            private void logSummaryIsAdjustAndHasComlunValueList(List<VoucherBPUpdateParam> isAdjustAndHasComlunValueList) {
                // Rows in this group are not changed; only their count and the first row are
                // logged.
                int size = isAdjustAndHasComlunValueList.size();
                if (size > 0) {
                    VoucherBPUpdateParam voucherBPUpdateParam = isAdjustAndHasComlunValueList.get(0);
                    LOG.info("IsAdjustAndHasComlunValueList size: {}, one sample: {}", size,
                            voucherBPUpdateParam);
                }
            }

            private void logNotFoundVoucherIdList(Set<Long> notFoundVoucherIdSet) {
                int size = notFoundVoucherIdSet.size();
                if (size > 0) {
                    // The sample comes from a HashSet, so which voucher id is shown is arbitrary.
                    LOG.info("notFoundVoucherIdSet size: {}, one sample VoucherId: {}", size,
                            notFoundVoucherIdSet.iterator().next());
                }
            }
        }

        /**
         * Boolean.parseBoolean returns true only for "true", ignoring case. A missing property
         * falls back to "false", so anything else means no cancel.
         */
        private static boolean isForceCancel(String key) {
            boolean isForceCancel =
                    Boolean.parseBoolean(AppHelper.getSystemProperty(key, "false"));
            return isForceCancel;
        }
    }
}
