/*
 * Runs a simulated reciprocal write-off over current-account entries (gl_acccurrent) and returns
 * the matched records as a DataSet, grouped and summed when group fields are given. For each
 * scheme, and each child org of that scheme, returnWOAmount first totals logged write-off amounts
 * whose counterpart entry is booked after the scheme date. splitLoadRecordIds then reads the
 * entries up to that date in sorted order and cuts them into RcpTasks. Each task runs on the GL
 * thread pool as a SingleReciprocalSimulateEngine. run waits for the futures in submission order,
 * filters the returned records by the first scheme's assist values and appends them to a DataSet
 * built from the group, sum and flex field lists.
 */
package kd.fi.gl.reciprocal.simulate;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.enums.writeoff.WriteOffField;
import kd.fi.gl.reciprocal.RcpTask;
import kd.fi.gl.reciprocal.RcpWriteOffUtils;
import kd.fi.gl.reciprocal.ReciprocalRecord;
import kd.fi.gl.reciprocal.ReciprocalScheme;
import kd.fi.gl.reciprocal.simulate.balance.vo.AssistVO;
import kd.fi.gl.service.GLThreadService;
import kd.fi.gl.util.GLUtil;

/**
 * reciprocal调用engine.
 *
 */
public class ReciprocalSimulateEngine {
    /**
     * Columns read by splitLoadRecordIds: account, assgrp and currency form the task-split key,
     * and status, amount and masterid decide which side a row goes to.
     */
    private static final String SELECT_FIELDS =
            "id, account, assgrp, currency, sourcetype, amount, status, masterid";
    /**
     * Columns of gl_reciprocal_log read by returnWOAmount: buyerentry and writeoffentry are joined
     * to entry ids, and amountfor and amount are summed.
     */
    private static final String SELECT_LOG_FIELDS = "buyerentry,writeoffentry,amountfor,amount";

    /**
     * The first scheme in this list also supplies the default flex fields and the assist filter
     * applied in run.
     */
    private List<ReciprocalScheme> schemes;

    /**
     * When non-empty, run groups the result by these fields plus the flex fields and sums each
     * entry of sumFields.
     */
    private List<WriteOffField> groupFields = new ArrayList<>(0);
    private List<WriteOffField> sumFields = new ArrayList<>(0);
    /**
     * Assist field names; each becomes a Long column filled from the record's assgrp value under
     * that name.
     */
    private List<String> flexFiels = new ArrayList<>(0);

    /**
     * Takes the flex fields from the first scheme's assistVOMap keys, so an empty list throws at
     * get(0). Group and sum fields stay empty, so run falls back to writeoffAllField and returns
     * an ungrouped DataSet.
     */
    public ReciprocalSimulateEngine(List<ReciprocalScheme> schemelist) {
            this.schemes = schemelist;
            flexFiels = new ArrayList<>(schemelist.get(0).getAssistVOMap().keySet());
    }

    /**
     * Delegates to the one-argument constructor first, so the list must still be non-empty. The
     * flex fields derived there are then replaced by the given ones.
     */
    public ReciprocalSimulateEngine(List<ReciprocalScheme> schemelist, List<WriteOffField> groupFields, List<WriteOffField> sumFields, List<String> flexFiels) {
        this(schemelist);
        this.groupFields = groupFields;
        this.sumFields = sumFields;
        this.flexFiels = flexFiels;
    }

    private static Log logger = LogFactory.getLog(ReciprocalSimulateEngine.class);

    public DataSet run() {
        // Every task is submitted before any result is read, so tasks run concurrently while
        // collection below blocks on each future in turn.
        Queue<Future<List<ReciprocalRecord>>> taskQueue = new ArrayDeque<>(10);
        for (ReciprocalScheme comScheme : schemes) {
            // 结算单位
            Set<Long> childOrgs = comScheme.getChildOrgs();
            // The id of the period holding the booked date later bounds the period filter in
            // getFilters. If no period is found, the scheme's stored period is left unchanged.
            DynamicObject bookDatePeriod = GLUtil.getPeriodByDate(comScheme.getBookedDate(),
                    comScheme.getPeriodType());

            if (bookDatePeriod != null) {
                comScheme.setBookedDatePeriod(bookDatePeriod.getLong("id"));
            }
            for (Long org : childOrgs) {
                // Org and switch changes go to a per-org copy, so comScheme keeps its settings for
                // the next org.
                ReciprocalScheme scheme = comScheme.clone(); // 每个组织使用方案副本
                scheme.setOrg(org);
                scheme.setVerifiDiffBusiNo(false); // 跨业务单据号
                scheme.setNoVerifiBusiNoEmpty(false); // 无业务单据号
                scheme.setEquaCanVerfi(false); // 金额相等可核销
                scheme.setExculdeUnPostVoucher(false); // 待审核凭证
                Map<Long, SimulateRecord> writeOffAndWOAmountMap = new HashMap<>();
                Map<Long, SimulateRecord> buyerAndWOAmountMap = new HashMap<>();
                // Must run before splitLoadRecordIds, which looks up entry ids in the two maps
                // filled here.
                returnWOAmount(scheme, writeOffAndWOAmountMap, buyerAndWOAmountMap);
                List<RcpTask> tasks = splitLoadRecordIds(scheme, writeOffAndWOAmountMap, buyerAndWOAmountMap);
                if (DebugTrace.enable()) {
                    logger.info(
                            "=====reciprocalAging_ReciprocalSimulateEngine_当前方案:{}_组织:{}_tasks:{}=====",
                            scheme.getNumber(), scheme.getOrg(), JSON.toJSONString(tasks));
                }
                for (RcpTask task : tasks) {
                    if (DebugTrace.enable()) {
                        String taskId = task.getTaskId();
                        // Logged only when DebugTrace is enabled; a null entry set is logged as 0.
                        Set<Long> entryIds = task.getEntryIds("-1");
                        logger.info(
                                "=====reciprocalAging_taskId:{}_ReciprocalSimulateEngine_run_当前方案:{}_组织:{}_tasksEntryIds:{}=====",
                                taskId, scheme.getNumber(), scheme.getOrg(),
                                (entryIds == null ? 0 : JSON.toJSONString(entryIds)));
                    }
                    scheme.setSimulateMap(task.getRecordAndWOAmountMap());
                    // The scheme is cloned after this task's map is set, so the callable gets its
                    // own scheme object. The next iteration calls setSimulateMap on the per-org
                    // scheme, not on this snapshot.
                    ReciprocalScheme snapshotScheme = scheme.clone();
                    Future<List<ReciprocalRecord>> future = GLThreadService.submitAndGetResult(
                            "AccCurrent_Simulate_WriteOff",
                            new SingleReciprocalSimulateEngine(snapshotScheme, task));
                    taskQueue.add(future);
                }

            }
        }

        logger.info("generate_tasks count {}", taskQueue.size());




        // Group fields come before sum fields, and params is filled in the same order, so column i
        // always takes the value of fields.get(i).
        List<WriteOffField> fields = new ArrayList<>(groupFields.size() + sumFields.size());
        fields.addAll(groupFields);
        fields.addAll(sumFields);

        int fieldLen = fields.size() + flexFiels.size();
        List<String> buildFields = new ArrayList<>(fieldLen);
        List<DataType> buildDt = new ArrayList<>(fieldLen);
        // If either the group/sum list or the flex list is empty, every write-off field is
        // appended. For example, 2 group fields, 1 sum field and no flex fields give those 3
        // followed by the full list.
        if (fields.size() == 0 || flexFiels.size() == 0) {
            fields.addAll(RcpWriteOffUtils.writeoffAllField());
            fieldLen = fields.size() + flexFiels.size();
        }
        for (WriteOffField field : fields) {
            buildFields.add(field.getFiled());
            buildDt.add(field.getType());
        }
            // Flex columns are always typed Long and follow the regular fields.
            for (String flexFiel : flexFiels) {
                buildFields.add(flexFiel);
                buildDt.add(DataType.LongType);
            }

        DataSetBuilder dataSetBuilder = RcpWriteOffUtils.buildWriteOffDs(buildFields, buildDt);

        // Deduplicates record ids within one task's result; it is cleared for each future, so ids
        // are only compared inside a single task.
        Set<Long> existSet = new HashSet<>(32);
        int count = 0;
        try {
            while (!taskQueue.isEmpty()) {
                // get() blocks until the task ends. A failure in the task lands in the catch
                // below, which stops reading the remaining futures.
                List<ReciprocalRecord> records = taskQueue.poll().get();
                existSet.clear();
                if (records == null) {
                    continue;
                }
                //跳过已核销的数据，注意近在本次测算中生效.
                Map<String, AssistVO> assistVOMap = schemes.get(0).getAssistVOMap();
                for (ReciprocalRecord record : records) {
                    // 跳过已核销的
                    if ("2".equals(record.getStatus())
                            && BigDecimal.ZERO.compareTo(record.getAmountBal()) == 0 ||  existSet.contains(record.getId())) {
                        continue;
                    }
                    existSet.add(record.getId());
                    count++;

                    // Flex slots are only written when assistVOMap is non-empty; otherwise they
                    // stay null.
                    Object[] params = new Object[fieldLen];
                        for (int i = 0; i < fields.size(); i++) {
                            params[i] = fields.get(i).getFunction().apply(record);
                        }
                    boolean isMatch = true;

                    // Flex column i maps to flexFiels.get(i - fields.size()); with 5 fields,
                    // column 5 reads flexFiels.get(0).
                    for (int i = fields.size(); i < fieldLen; i++) {
                        String  flexField = flexFiels.get(i-fields.size());
                        Object assVal = record.getAssgrpVals().get(flexField);
                        // 辅助核算过滤
                        if (assistVOMap.size() > 0) {
                            AssistVO assistVO = assistVOMap.get(flexField);
                            // Rejects the record when the flex field has no AssistVO, or when its
                            // non-empty value list lacks the record's value. An AssistVO with a
                            // null or empty list accepts any value; for example, a list [7, 9]
                            // rejects 8.
                            if (Objects.isNull(assistVO)
                                    || (Objects.nonNull(assistVO.getAssValue()) && assistVO.getAssValue().size() > 0
                                    && !assistVO.getAssValue().contains(assVal))) {
                                isMatch = false;
                                break;
                            }
                            params[i] = assVal;
                        }
                    }
                        // 过滤辅助项
                    if (isMatch) {
                        dataSetBuilder.append(params);
                    }

                }
            }
        } catch (Exception e) {
            logger.error("failed to do reciprocal simulate on :" + e.getMessage(), e);
            // Any failure while reading results, including a failed task, is logged and rethrown
            // as a system-error KDBizException.
            throw new KDBizException(e, BosErrorCode.systemError);
        }

        logger.info("=====reciprocalAging_ReciprocalSimulateEngine_run_rstRecords_size:{}=====", count);
        DataSet build = dataSetBuilder.build();
        // With group fields, the result is grouped by their names plus every flex field and each
        // sum field is totalled. Without them, the raw rows are returned.
        if (groupFields.size() > 0) {
            List<String> groupList = groupFields.stream().map(WriteOffField::getFiled).collect(Collectors.toList());
            groupList.addAll(flexFiels);
            GroupbyDataSet groupbyDataSet = build.groupBy(groupList.toArray(new String[groupList.size()]));
            for (WriteOffField field : sumFields) {
                groupbyDataSet.sum(field.getFiled());
            }
            return groupbyDataSet.finish();
        }
        return  build;
    }

    private static final String ACCOUNTTABLE = "accounttable";

    private static final String MASTERID = "masterid";
    private static final String STATUS = "status";
    private static final String ID = "id";
    private static final String ASOPID = "id as opid";
    private static final String OPID = "opid";
    private static final String AMOUNT = "amount";
    private static final String AMOUNTFOR = "amountfor";
    private static final String BUYERENTRY = "buyerentry";
    private static final String WRITEOFFENTRY = "writeoffentry";
    private static final String WRITEOFFDATE = "writeoffdate";

    private static final String ORG = "org";
    private static final String BOOKTYPE = "booktype";
    private static final String PERIOD = "period";
    private static final String ACCOUNT = "account";
    private static final String CURRENCY = "currency";
    private static final String VOUCHERID = "voucherid";
    private static final String ASSGRP = "assgrp";
    private static final String SOURCETYPE = "sourcetype";
    private static final String BIZNUM = "biznum";
    private static final String BOOKEDDATE = "bookeddate";

    /**
     * Minimum row count before a task may be closed. The split only happens at the next key
     * change, so a task can hold more than 1000 rows.
     */
    private static final int BATCH_COUNT = 1000;

    /**
     * Builds the tasks for one org-level scheme. Each task's map holds the write-off amounts from
     * returnWOAmount, keyed by masterid. Ordering by getOrderString keeps rows with the same
     * account, assgrp and currency adjacent.
     */
    private List<RcpTask> splitLoadRecordIds(ReciprocalScheme scheme, Map<Long, SimulateRecord> writeOffAndWOAmountMap, Map<Long, SimulateRecord> buyerAndWOAmountMap) {
        List<RcpTask> tasks = new ArrayList<RcpTask>(16);
        Map<Long, SimulateRecord> recordAndWOAmountMap = new HashMap<Long, SimulateRecord>(8);
        // Passing true selects entries booked on or before the scheme date, in periods up to the
        // booked-date period.
        List<QFilter> lstFilters = getFilters(scheme, true);
        // 按科目、辅助核算、币别连续分组拆分任务，依赖排序
        String orderFields = getOrderString(scheme);

        // try-with-resources closes the query DataSet even if the loop throws.
        try (DataSet dsRst = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "gl_acccurrent", SELECT_FIELDS, lstFilters.toArray(new QFilter[0]), orderFields)) {
            // The empty start key means the first row always takes the new-key branch.
            String currentKey = "";
            RcpTask task = new RcpTask();
            task.setRecordAndWOAmountMap(recordAndWOAmountMap);
            int iCount = 0;
            for (Row row : dsRst) {
                Long id = row.getLong(ID);
                String key = row.get(ACCOUNT) + "-" + row.get(ASSGRP) + "-" + row.get(CURRENCY);
                String srcType = row.getString(SOURCETYPE);
                // Rows continuing the current key join the task without a size check, so one key's
                // rows are never split across tasks.
                if (currentKey.equals(key)) {
                    task.addEntryId(srcType, id);
                } else {
                    currentKey = key;
                    // For example, after 1000 counted rows, the next new key closes the task. A
                    // fresh task and map are started, and this row goes into the new task.
                    if (iCount >= BATCH_COUNT) {
                        iCount = 0;
                        tasks.add(task);
                        task = new RcpTask();
                        recordAndWOAmountMap = new HashMap<Long, SimulateRecord>(8);
                        task.setRecordAndWOAmountMap(recordAndWOAmountMap);
                    }
                    task.addEntryId(srcType, id);
                    // Account and assgrp are recorded once, for the first row of each key.
                    task.addAccount((Long) row.get(ACCOUNT));
                    task.addAssgrp((Long) row.get(ASSGRP));
                }
                // The counter includes status "0" rows, which hold only an entry id.
                iCount++;
                // Status "0" rows are added to the task but to neither side nor to the amount map.
                if ("0".equals(row.getString(STATUS))) {
                    continue;
                }
                Long masterId = row.getLong(MASTERID);
                // A positive amount puts the row on the source side and uses the buyer totals.
                // Zero or negative puts it on the target side and uses the write-off totals. Both
                // maps are looked up by entry id but stored under masterid.
                if (row.getBigDecimal(AMOUNT).compareTo(BigDecimal.ZERO) > 0) {
                    task.addSrcEntryId(masterId);
                    SimulateRecord simulateRecord = buyerAndWOAmountMap.get(id);
                    if (simulateRecord != null) {
                        recordAndWOAmountMap.put(masterId, simulateRecord);
                    }
                } else {
                    task.addTgtEntryId(masterId);
                    SimulateRecord simulateRecord = writeOffAndWOAmountMap.get(id);
                    if (simulateRecord != null) {
                        recordAndWOAmountMap.put(masterId, simulateRecord);
                    }
                }
            }
            // Adds the last, partly filled task; with no rows at all, an empty list is returned.
            if (iCount > 0) {
                tasks.add(task);
            }
        }
        return tasks;
    }

    /**
     * 获取条件
     */
    private List<QFilter> getFilters(ReciprocalScheme scheme, boolean isBeforeBookedDate) {
        List<QFilter> lstFilters = new ArrayList<QFilter>(8);
        lstFilters.add(new QFilter(ORG, "=", scheme.getOrg()));
        lstFilters.add(new QFilter(BOOKTYPE, "=", scheme.getBookType()));
        lstFilters.add(new QFilter(ACCOUNTTABLE, "=", scheme.getAccountTableId()));
        if (scheme.getAccountList().size() > 0) {
            lstFilters.add(new QFilter(ACCOUNT, "in", scheme.getAccountList()));
        }
        if (scheme.getCurrencyList().size() > 0) {
            lstFilters.add(new QFilter(CURRENCY, "in", scheme.getCurrencyList()));
        }
        // true: entries booked on or before the date, in periods up to the booked-date period or
        // period 0. false: entries booked after the date whose status is not '0'.
        if (isBeforeBookedDate) {
            List<Long> periodIds = new ArrayList<Long>(16);
            AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(scheme.getOrg(), scheme.getBookType());
            periodIds.addAll(getPeriodIds(bookInfo.getPeriodTypeId(), scheme.getBookedDatePeriod()));
            periodIds.add(0L);
            lstFilters.add(new QFilter(BOOKEDDATE, "<=", scheme.getBookedDate()));
            lstFilters.add(new QFilter(PERIOD, "in", periodIds));
        } else {
            lstFilters.add(new QFilter(BOOKEDDATE, ">", scheme.getBookedDate()));
            lstFilters.add(new QFilter(STATUS, "!=", '0'));
        }
        // The booked date is cut to midnight, and only entries whose effectivedate and
        // uneffectivedate span that moment pass.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(scheme.getBookedDate());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        Date effecitveDate = calendar.getTime();
        lstFilters.add(new QFilter("uneffectivedate", ">=", effecitveDate));
        lstFilters.add(new QFilter("effectivedate", "<=", effecitveDate));
        return lstFilters;
    }

    /**
     * Loads from cache the ids of all periods of the given type whose id is at most endPeriod. A
     * null endPeriod returns every period of that type.
     */
    private List<Long> getPeriodIds(Long periodtype, Long endPeriod) {
        List<QFilter> periodFilters = new ArrayList<QFilter>(16);
        QFilter periodTypeFilter = new QFilter("periodtype.id", "=", periodtype);
        periodFilters.add(periodTypeFilter);
        if (endPeriod != null) {
            QFilter endPeriodFilter = new QFilter(ID, "<=", endPeriod);
            periodFilters.add(endPeriodFilter);
        }
        Map<Object, DynamicObject> periodDynMap = BusinessDataServiceHelper.loadFromCache("bd_period",
                "id", periodFilters.toArray(new QFilter[] { }));
        List<Long> periodList = new ArrayList<Long>(16);
        for (DynamicObject entry : periodDynMap.values()) {
            periodList.add(entry.getLong(ID));
        }
        return periodList;
    }

    /**
     * 获取排序值
     */
    private String getOrderString(ReciprocalScheme scheme) {
        StringBuilder orderFields = new StringBuilder();
        orderFields.append("org, booktype, account, assgrp, currency, sourcetype");
        if ("0".equals(scheme.getVerifiOrder())) {
            orderFields.append(",bizdate, biznum");
        } else {
            orderFields.append(",biznum, bizdate");
        }
        orderFields.append(",createtime,id");
        return orderFields.toString();
    }

    /**
     * There is no date filter on the log; the booked-date restriction comes from the join with the
     * entry ids in returnWOAmount.
     */
    private List<QFilter> getLogFilters(ReciprocalScheme scheme) {
        List<QFilter> lstFilters = new ArrayList<QFilter>(8);
        lstFilters.add(new QFilter(ORG, "=", scheme.getOrg()));
        lstFilters.add(new QFilter(BOOKTYPE, "=", scheme.getBookType()));
        lstFilters.add(new QFilter(BOOKTYPE, "=", scheme.getBookType()));
        if (scheme.getAccountList().size() > 0) {
            lstFilters.add(new QFilter(ACCOUNT, "in", scheme.getAccountList()));
        }
        if (scheme.getCurrencyList().size() > 0) {
            lstFilters.add(new QFilter(CURRENCY, "in", scheme.getCurrencyList()));
        }

        return lstFilters;
    }

    /**
     * Fills the two maps passed in. writeOffAndWOAmountMap totals, per writeoffentry, the log
     * amounts whose buyerentry is an entry booked after the scheme date. buyerAndWOAmountMap
     * totals, per buyerentry, those whose writeoffentry is such an entry.
     */
    public void returnWOAmount(ReciprocalScheme scheme, Map<Long, SimulateRecord> writeOffAndWOAmountMap,
            Map<Long, SimulateRecord> buyerAndWOAmountMap) {
        DataSet logDt =
                QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_reciprocal_log", SELECT_LOG_FIELDS,
                        getLogFilters(scheme).toArray(new QFilter[0]), null);
        // Column names are captured so each join's select keeps every log and entry column.
        String[] logDtField = GLUtil.getDataSetCols(logDt).toArray(new String[0]);
        List<QFilter> acctFilters = getFilters(scheme, false);
        DataSet acctDt = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_acccurrent", "id",
                acctFilters.toArray(new QFilter[0]), null);
        String[] acctDtField = GLUtil.getDataSetCols(acctDt).toArray(new String[0]);

        // Copies are joined here so the original logDt and acctDt remain for the second join
        // below.
        DataSet writeOffEntryDt = logDt.copy().join(acctDt.copy(), JoinType.INNER).on(BUYERENTRY, ID).select(logDtField, acctDtField).finish()
                .groupBy(new String[] {WRITEOFFENTRY}).sum(AMOUNT).sum(AMOUNTFOR).finish();
        try {
            while (writeOffEntryDt.hasNext()) {
                Row row = writeOffEntryDt.next();
                Long acctId = row.getLong(WRITEOFFENTRY);
                BigDecimal amountfor = row.getBigDecimal(AMOUNTFOR);
                BigDecimal amount = row.getBigDecimal(AMOUNT);
                // Gets or creates the record, so repeated rows for an id would keep adding to one
                // total.
                SimulateRecord sr = writeOffAndWOAmountMap.get(acctId);
                if (sr == null) {
                    sr = new SimulateRecord();
                    writeOffAndWOAmountMap.put(acctId, sr);
                }
                sr.addAmountFor(amountfor);
                sr.addAmount(amount);
            }
        } finally {
            // Closes the grouped DataSet even when reading a row fails.
            writeOffEntryDt.close();
        }

        // This join consumes the original DataSets, so it must come after the copied join above.
        DataSet buyerEntryDt = logDt.join(acctDt, JoinType.INNER).on(WRITEOFFENTRY, ID).select(logDtField, acctDtField).finish()
                .groupBy(new String[] {BUYERENTRY}).sum(AMOUNT).sum(AMOUNTFOR).finish();
        try {
            while (buyerEntryDt.hasNext()) {
                Row row = buyerEntryDt.next();
                Long acctId = row.getLong(BUYERENTRY);
                BigDecimal amountfor = row.getBigDecimal(AMOUNTFOR);
                BigDecimal amount = row.getBigDecimal(AMOUNT);
                SimulateRecord sr = buyerAndWOAmountMap.get(acctId);
                if (sr == null) {
                    sr = new SimulateRecord();
                    buyerAndWOAmountMap.put(acctId, sr);
                }
                sr.addAmountFor(amountfor);
                sr.addAmount(amount);
            }
        } finally {
            buyerEntryDt.close();
        }
    }
}
