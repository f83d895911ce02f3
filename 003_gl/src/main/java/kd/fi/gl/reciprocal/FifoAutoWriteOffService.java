/*
 * Pairs open balances of reciprocal current-account entries first-in-first-out and writes the
 * results back. autoWriteOff builds query filters from the scheme plus a permission filter and
 * totals absolute balances per account, assgrp and currency. It then streams rows sorted by those
 * keys, bizdate and id, and holds unmatched entries of one direction in a queue; each
 * opposite-sign entry is matched against the queue head through loopWriteOff and
 * generateWriteOffLog. Amounts, statuses and log rows collect in the shared ReciprocalContext and
 * are flushed whenever more than 1000 logs build up, and once at the end. Fully settled records
 * are then removed from the context.
 */
package kd.fi.gl.reciprocal;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.util.MultiIndexTreeCache;

/**
 * @Description: 先进先出交互核销算法
 * 按科目、辅助核算、币别分组，依交易日期顺序遍历待核销数据，用队列配对借贷记录生成交互核销日志
 */
public class FifoAutoWriteOffService {

    private static final Log logger = LogFactory.getLog(FifoAutoWriteOffService.class);

    /**
     * Distributed cache of the write-off module; only delBalZeroRecords uses it, to keep a count
     * of settled records per org and book type.
     */
    private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.writeoff);

    /**
     * Columns read for every record; the aliases are the names getRecord reads from each Row, so
     * both must change together.
     */
    private static final String SELECTFIELDS = "id, org.id org, booktype.id booktype, accounttable.id accounttable, period.id period,"
            + " account.id account, assgrp.id assgrp, assgrp.value assval, currency.id currency,"
            + "amountfor,amountbalfor,localcurrency,amount,amountbal,masterid";

    /**
     * Batch update keyed by master entry id; the parameter order is local balance, foreign
     * balance, status, modify time, writer, master id, matching the arrays built in
     * reWriteReciprocalRecord.
     */
    private static final String UPDATE_ACCCURRENT_SQL = "UPDATE T_GL_ACCCURRENT SET "
            + "FAMOUNTBAL=?, FAMOUNTBALFOR=?, FSTATUS=?, FMODIFYTIME=?, FWRITEOFFPERSONID=? WHERE FMASTERID=?";

    /**
     * Shared context that collects logs, success records and zero-balance records across all
     * methods of one run.
     */
    private ReciprocalContext ctx;

    public FifoAutoWriteOffService(ReciprocalContext context) {
        this.ctx = context;
    }

    public void autoWriteOff() {

        List<QFilter> filters = getFilters(ctx.getScheme());
        filters.add(getPermQFilter(ctx));
        // Totals are built over the same filters as the main query, so the groups met below are
        // the groups summed here.
        MultiIndexTreeCache<Map<String, BigDecimal>> groupByMinAmt = getMinAmt(filters);

        // 按科目、辅助核算、币别、交易日期升序排序
        try (DataSet ds = QueryServiceHelper.queryDataSet("FifoAutoWriteOffService.autoWriteOff", "gl_acccurrent", SELECTFIELDS, filters.toArray(new QFilter[0]),
                " account asc, assgrp asc, currency asc, bizdate asc, id asc")) {
            // FIFO队列
            Queue<ReciprocalRecord> remainRecordQueue = new LinkedList<>();
            // Set only when a record is enqueued; each new record is compared with it to detect
            // that the account, assgrp, currency group has changed.
            ReciprocalRecord lastRecord = null;

            while (ds.hasNext()) {
                Row row = ds.next();
                ReciprocalRecord curRecord = getRecord(ctx, row);
                Object[] baseKey = {curRecord.getAccount(), curRecord.getAssgrp(), curRecord.getCurrency()};

                BigDecimal amountBalFor = curRecord.getAmountBalFor();
                Map<String, BigDecimal> retrieval = groupByMinAmt.retrieval(baseKey);
                // Sum of absolute positive balances in the group: balances 100, -30 and 50 give
                // buyer 150. It is null when the group has no positive balance.
                BigDecimal buyerAmt = retrieval.get("buyer");

                //买方金额为空或小于0则跳过
                if (Objects.isNull(buyerAmt) || buyerAmt.compareTo(BigDecimal.ZERO) < 0) {
                    // A group without any positive balance has nothing to pair, so all of its rows
                    // are skipped.
                    continue;
                }

                //取队列头部记录
                ReciprocalRecord firstRecord = remainRecordQueue.isEmpty() ? null : remainRecordQueue.peek();
                //重置基准键则清空队列
                if (lastRecord != null && !lastRecord.getBaseKey().equals(curRecord.getBaseKey())) {
                    // The queue restarts when the group changes, because entries are only matched
                    // within one group. firstRecord was read before this and may still be the old
                    // head; the base-key checks below stop it from being matched.
                    remainRecordQueue.clear();
                }

                // A positive foreign balance can settle negative entries waiting at the queue
                // head; with no such head, the record is queued instead.
                if (amountBalFor.compareTo(BigDecimal.ZERO) > 0) {
                    //初始化队列不为空 头部为卖方
                    if (!Objects.isNull(firstRecord) && firstRecord.getAmountFor().compareTo(BigDecimal.ZERO) <= 0) {
                        if (firstRecord.getBaseKey().equals(curRecord.getBaseKey())) {
                            // Keeps matching while the current record has balance left and the
                            // head still has the opposite sign. Each pass writes off the smaller
                            // absolute balance, so a current 100 against heads -30 and -80 takes
                            // 30 from the first, then 70 from the second.
                            while (curRecord.getAmountBalFor().compareTo(BigDecimal.ZERO) > 0
                                    && !remainRecordQueue.isEmpty()
                                    && remainRecordQueue.peek().getAmountBalFor().compareTo(BigDecimal.ZERO) < 0) {

                                // After loopWriteOff drops a settled head, firstRecord still
                                // points to it; re-peeking moves matching on to the next queued
                                // entry.
                                if (firstRecord.getAmountBalFor().compareTo(BigDecimal.ZERO) >= 0 && !remainRecordQueue.isEmpty()) {
                                    firstRecord = remainRecordQueue.peek();
                                }

                                loopWriteOff(firstRecord, curRecord, remainRecordQueue, lastRecord);
                                if (curRecord.getAmountFor().compareTo(BigDecimal.ZERO) < 0) {
                                    //剩余金额(及核销金额)
                                    BigDecimal remainAmt = buyerAmt.subtract(amountBalFor.abs());
                                    // Uses the balance read before matching: a group total of 150
                                    // and a starting balance of 40 store 110. This runs only when
                                    // the original foreign amount is negative.
                                    retrieval.put("buyer", remainAmt);
                                }
                            }
                        }
                    } else {
                        //入队列
                        lastRecord = curRecord;
                        // No opposite-sign head exists in this group, so the record waits to be
                        // matched by later rows.
                        remainRecordQueue.add(curRecord);
                    }
                } else {
                    //卖方头部为买方
                    if (!Objects.isNull(firstRecord) && firstRecord.getAmountFor().compareTo(BigDecimal.ZERO) >= 0) {
                        if (firstRecord.getBaseKey().equals(curRecord.getBaseKey())) {
                            // Mirrors the positive case: a zero or negative current record settles
                            // positive entries at the head.
                            while (curRecord.getAmountBalFor().compareTo(BigDecimal.ZERO) < 0
                                    && !remainRecordQueue.isEmpty()
                                    && remainRecordQueue.peek().getAmountBalFor().compareTo(BigDecimal.ZERO) > 0) {

                                if (firstRecord.getAmountBalFor().compareTo(BigDecimal.ZERO) <= 0 && !remainRecordQueue.isEmpty()) {
                                    firstRecord = remainRecordQueue.peek();
                                }

                                loopWriteOff(firstRecord, curRecord, remainRecordQueue, lastRecord);
                                if (curRecord.getAmountFor().compareTo(BigDecimal.ZERO) < 0) {
                                    //剩余金额(及核销金额)
                                    BigDecimal remainAmt = buyerAmt.subtract(amountBalFor.abs());
                                    retrieval.put("buyer", remainAmt);
                                }
                            }
                        }
                    } else {
                        //入队列
                        lastRecord = curRecord;
                        remainRecordQueue.add(curRecord);
                    }
                }
                // Flushing in batches bounds memory. Logs are saved before balances are written
                // back, and both methods clear the lists they wrote.
                if (ctx.getReciprocalLogs().size() > 1000) {
                    saveReciprocalLog(ctx);
                    reWriteReciprocalRecord(ctx);
                }
            }

            // Saves the last partial batch.
            if (ctx.getReciprocalLogs().size() > 0) {
                saveReciprocalLog(ctx);
                reWriteReciprocalRecord(ctx);
            }
        }

        // 清理余额为0的记录
        delBalZeroRecords();
    }

    /**
     * Maps one query row to a ReciprocalRecord using the aliases in SELECTFIELDS; the context
     * argument is not read.
     */
    public ReciprocalRecord getRecord(ReciprocalContext context, Row row) {
        ReciprocalRecord record = new ReciprocalRecord();
        record.setId(row.getLong("id"));
        record.setMasterId(row.getLong("masterid"));
        record.setOrg(row.getLong("org"));
        record.setBookType(row.getLong("booktype"));
        record.setAccountTable(row.getLong("accounttable"));
        record.setAccount(row.getLong("account"));
        record.setAssgrp(row.getLong("assgrp"));
        String assgrpVal = row.getString("assval");
        // assval JSON is parsed only when it is non-empty, so rows without it leave the assgrp
        // values unset.
        if (StringUtils.isNotEmpty(assgrpVal)) {
            record.setAssgrpVals(JSONObject.parseObject(assgrpVal));
        }
        record.setCurrency(row.getLong("currency"));
        record.setAmountFor(row.getBigDecimal("amountfor"));
        record.setAmountBalFor(row.getBigDecimal("amountbalfor"));
        record.setLocalCurrency(row.getLong("localcurrency"));
        record.setAmount(row.getBigDecimal("amount"));
        record.setAmountBal(row.getBigDecimal("amountbal"));
        record.setPeriod(row.getLong("period"));
        return record;
    }

    /**
     * Builds per-group totals in one pass: rows with a positive foreign balance add to buyer, and
     * zero or negative rows add to writeoff.
     */
    private MultiIndexTreeCache<Map<String, BigDecimal>> getMinAmt(List<QFilter> filters) {

        MultiIndexTreeCache<Map<String, BigDecimal>> groupByAmt = new MultiIndexTreeCache<>("fifoAutoWriteAmt_groupByAmt", 1000000);
        // No ordering is requested, since only sums are built here.
        try (DataSet ds = QueryServiceHelper.queryDataSet("LoadRcpRecordUtils.splitWriteOffRecords", "gl_acccurrent", SELECTFIELDS,
                filters.toArray(new QFilter[0]), null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                ReciprocalRecord record = getRecord(ctx, row);
                if (record.getAmountBalFor().compareTo(BigDecimal.ZERO) > 0) {
                    buyerAndWriteOffAmt(record, groupByAmt, "buyer");
                } else {
                    buyerAndWriteOffAmt(record, groupByAmt, "writeoff");
                }
            }
        }
        return groupByAmt;
    }

    /**
     * Adds the absolute foreign balance to the named total under the account, assgrp, currency key
     * and creates the map on first use. For example, -30 then -20 give writeoff 50.
     */
    private void buyerAndWriteOffAmt(ReciprocalRecord record, MultiIndexTreeCache<Map<String, BigDecimal>> groupByAmt, String type) {
        Object[] dimensionKey = {record.getAccount(), record.getAssgrp(), record.getCurrency()};
        Map<String, BigDecimal> retrieval = groupByAmt.retrieval(dimensionKey);
        if (Objects.isNull(retrieval)) {
            retrieval = new HashMap<>(2);
            //余额取绝对值
            retrieval.put(type, record.getAmountBalFor().abs());
            groupByAmt.addData(retrieval, dimensionKey);
        } else {
            BigDecimal amt = retrieval.get(type);
            if (Objects.isNull(amt)) {
                //余额取绝对值
                amt = record.getAmountBalFor().abs();
            } else {
                //累加余额绝对值
                amt = amt.add(record.getAmountBalFor().abs());
            }
            retrieval.put(type, amt);
        }
    }

    /**
     * Matches the head against the current record and drops the head once its foreign balance is
     * zero. If the current record still has balance and nothing is left queued, it is enqueued and
     * becomes the head that later opposite-sign rows of the group match against.
     */
    private void loopWriteOff(ReciprocalRecord firstRecord, ReciprocalRecord curRecord, Queue<ReciprocalRecord> remainRecordLst, ReciprocalRecord lastRecord) {
        //用队列头部记录与当前记录进行核销
        generateWriteOffLog(firstRecord, curRecord);
        if (firstRecord.getAmountBalFor().compareTo(BigDecimal.ZERO) == 0) {
            // remove() takes the queue head, so firstRecord must be the current head when this
            // runs.
            remainRecordLst.remove();
        }
        //当前记录仍有余额且队列为空时入队列
        if (curRecord.getAmountBalFor().compareTo(BigDecimal.ZERO) != 0 && remainRecordLst.size() == 0) {
            lastRecord = curRecord;
            remainRecordLst.add(curRecord);
        }
    }

    /**
     * 生成交互核销日志<br>
     * 日志结构：买方记录+卖方记录+本位币核销金额+原币核销金额
     */
    protected void generateWriteOffLog(ReciprocalRecord srcRecord, ReciprocalRecord targetRecord) {
        // A zero balance on either side leaves nothing to write off, so no amount, status or log
        // changes.
        if (srcRecord.getAmountBalFor().compareTo(BigDecimal.ZERO) == 0
                || targetRecord.getAmountBalFor().compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        // 借贷配对的作为买卖双方
        ReciprocalRecord buyerRecord = null;
        ReciprocalRecord writeOffRecord = null;
        // An entryType of "0" on the source makes it the buyer; any other value makes the target
        // the buyer.
        if ("0".equals(srcRecord.entryType())) {
            buyerRecord = srcRecord;
            writeOffRecord = targetRecord;
        } else {
            buyerRecord = targetRecord;
            writeOffRecord = srcRecord;
        }

        BigDecimal srcAmt = srcRecord.getAmountBal().abs();
        BigDecimal srcAmtFor = srcRecord.getAmountBalFor().abs();
        BigDecimal tgtAmt = targetRecord.getAmountBal().abs();
        BigDecimal tgtAmtFor = targetRecord.getAmountBalFor().abs();

        // 以较小金额作为核销金额
        BigDecimal writeOffAmtLocal = srcAmt.compareTo(tgtAmt) <= 0 ? srcAmt : tgtAmt;
        // Local and foreign amounts are chosen independently: source 100/20 and target 80/25 give
        // local 80 and foreign 20.
        BigDecimal writeOffAmtFor = srcAmtFor.compareTo(tgtAmtFor) <= 0 ? srcAmtFor : tgtAmtFor;

        //更新买卖双方的余额
        buyerRecord.substractBalLocal(writeOffAmtLocal);
        buyerRecord.substractBalFor(writeOffAmtFor);

        writeOffRecord.substractBalLocal(writeOffAmtLocal);
        writeOffRecord.substractBalFor(writeOffAmtFor);

        //状态：1部分核销，2已核销
        if (writeOffRecord.getAmountBalFor().compareTo(BigDecimal.ZERO) == 0) {
            // Status follows the foreign balance only; a settled record is also listed for removal
            // from the context.
            writeOffRecord.setStatus("2");
            ctx.addBalZeroRecord(writeOffRecord);
        } else {
            writeOffRecord.setStatus("1");
        }

        if (buyerRecord.getAmountBalFor().compareTo(BigDecimal.ZERO) == 0) {
            buyerRecord.setStatus("2");
            ctx.addBalZeroRecord(buyerRecord);
        } else {
            buyerRecord.setStatus("1");
        }

        // In simulation, balances and statuses still change in memory, but nothing is queued for
        // saving.
        if (!ctx.IsSimulate()) {
            // 只有非模拟核销时，才需要记录成功处理的记录，后面批量保存的核销状态
            ctx.addSuccessRecord(writeOffRecord);
            ctx.addSuccessRecord(buyerRecord);

            // 非模拟核销，生成交互核销日志
            addReciprocalLog(ctx, buyerRecord, writeOffRecord, writeOffAmtLocal, writeOffAmtFor);
        }
    }

    /**
     * 添加交互核销记录
     *
     * @param writeOffAmount   核销本位币金额
     * @param writeOffAmountFor 核销原币金额
     */
    protected void addReciprocalLog(ReciprocalContext context, ReciprocalRecord buyerRecord,
                                    ReciprocalRecord writeOffRecord, BigDecimal writeOffAmount, BigDecimal writeOffAmountFor) {
        // Group fields, period and currencies come from the buyer record; the write-off side
        // contributes only its id.
        ReciprocalLog rcpLog = new ReciprocalLog();
        rcpLog.setOrg(buyerRecord.getOrg());
        rcpLog.setBookType(buyerRecord.getBookType());
        rcpLog.setPeriod(buyerRecord.getPeriod());
        rcpLog.setWriteOffDate(context.getWriteOffDate());
        rcpLog.setAcctTable(buyerRecord.getAccountTable());
        rcpLog.setAccount(buyerRecord.getAccount());
        rcpLog.setAssgrp(buyerRecord.getAssgrp());
        rcpLog.setCurrency(buyerRecord.getCurrency());
        rcpLog.setLocalCurrency(buyerRecord.getLocalCurrency());
        rcpLog.setAmount(writeOffAmount);
        rcpLog.setAmountFor(writeOffAmountFor);
        rcpLog.setBuyerEntryId(buyerRecord.getId());
        rcpLog.setWriteOffEntryId(writeOffRecord.getId());
        rcpLog.setWriter(context.getWriter());
        context.addReciprocalLog(rcpLog);
    }

    /**
     * 保存交互核销日志记录
     */
    protected void saveReciprocalLog(ReciprocalContext context) {
        // Each log becomes one gl_reciprocal_log object, and all are saved in one call;
        // writeofftype is 0 for a manual scheme and 1 otherwise.
        List<ReciprocalLog> lstLogs = context.getReciprocalLogs();
        boolean manualWriteoff = context.getScheme().isManualWriteoff();
        List<DynamicObject> lstSaveDatas = new ArrayList<>(lstLogs.size());
        for (ReciprocalLog log : lstLogs) {
            DynamicObject saveObj = (DynamicObject) EntityMetadataCache.getDataEntityType("gl_reciprocal_log").createInstance();
            saveObj.set("org", log.getOrg());
            saveObj.set("booktype", log.getBookType());
            saveObj.set("period", log.getPeriod());
            saveObj.set("writeoffdate", log.getWriteOffDate());
            saveObj.set("accounttable", log.getAcctTable());
            saveObj.set("account", log.getAccount());
            saveObj.set("assgrp", log.getAssgrp());
            saveObj.set("currency", log.getCurrency());
            saveObj.set("amountfor", log.getAmountFor());
            saveObj.set("localcurrency", log.getLocalCurrency());
            saveObj.set("amount", log.getAmount());
            saveObj.set("buyerentry", log.getBuyerEntryId());
            saveObj.set("writeoffentry", log.getWriteOffEntryId());
            saveObj.set("writer", log.getWriter());
            saveObj.set("writeofftype", manualWriteoff ? "0" : "1");
            lstSaveDatas.add(saveObj);
        }
        SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("gl_reciprocal_log"), lstSaveDatas.toArray(new DynamicObject[0]));
        // Clearing keeps the next flush from saving the same logs again.
        lstLogs.clear();
    }

    /**
     * 自动交互核销：生成交互核销过滤条件
     */
    private List<QFilter> getFilters(ReciprocalScheme scheme) {
        // 查询条件：组织，核算账簿，币别，核算要素
        List<QFilter> lstFilters = new ArrayList<>();
        // Org and book type are always required; the other filters apply only when the scheme
        // supplies values.
        lstFilters.add(new QFilter("org", "=", scheme.getOrg()));
        lstFilters.add(new QFilter("booktype", "=", scheme.getBookType()));
        if (scheme.getAccountList().size() > 0) {
            lstFilters.add(new QFilter("account", "in", scheme.getAccountList()));
        }
        //核销类型为1时按页面选择的科目过滤
        if (scheme.getWriteOffType() == 1) {
            if (scheme.getAccountListFromPage() != null && !scheme.getAccountListFromPage().isEmpty()) {
                lstFilters.add(new QFilter("account", "in", scheme.getAccountListFromPage()));
            }
        }
        if (scheme.getCurrencyList().size() > 0) {
            lstFilters.add(new QFilter("currency", "in", scheme.getCurrencyList()));
        }
        // Records this class has marked 2 (settled) are not loaded again.
        lstFilters.add(new QFilter("status", "in", Arrays.asList("0", "1")));

        //未生效日期
        lstFilters.add(new QFilter("uneffectivedate", "=", BalanceTransferUtils.getEndDate()));
        // 辅助核算
        if (scheme.getAssgrpIdList() != null && scheme.getAssgrpIdList().size() > 0) {
            lstFilters.add(new QFilter("assgrp", "in", scheme.getAssgrpIdList()));
        }
        //单据
        if (scheme.getReciprocalIdList() != null && scheme.getReciprocalIdList().size() > 0) {
            lstFilters.add(new QFilter("id", "in", scheme.getReciprocalIdList()));
        }
        //会计期间范围
        QFilter periodFilter = null;
        // A bound is used only when it is positive, so null or zero leaves that side of the range
        // open.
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
        //起始期间不晚于结束初始化期间时，包含期间为0的记录
        if (scheme.getStartPeriod() != null) {
            // Finds the earliest end-of-initialization period for this org and book type among
            // rows flagged 1.
            String sql = String.format("select min(fendinitperiod) mpid from t_gl_reci_init_state where forgid = %s and fbooktypeid = %s and fisendinit = '1'", scheme.getOrg(), scheme.getBookType());
            try (DataSet initState = DB.queryDataSet("fi.gl.ReciprocalAcctQueryRpt.initstate", DBRoute.of("gl"), sql)) {

                while (initState.hasNext()) {
                    Row row = initState.next();
                    long mpid = row.getLong("mpid");
                    long spid = Long.parseLong(String.valueOf(scheme.getStartPeriod()));
                    // A zero result adds nothing. Otherwise a start period at or before it also
                    // brings in period 0 rows: start 5 with mpid 7 ORs period = 0 into the range.
                    if (mpid != 0L && spid <= mpid) {
                        if (periodFilter != null) {
                            periodFilter = periodFilter.or(new QFilter("period", "=", 0));
                        } else {
                            periodFilter = new QFilter("period", "=", 0);
                        }
                        break;
                    }
                }
            }
        }
        // The period condition is added as one filter, so its OR with period 0 does not widen the
        // other conditions.
        if (periodFilter != null) {
            lstFilters.add(periodFilter);
        }

        return lstFilters;
    }

    /**
     * 交互核销后，回写核销记录的余额及核销状态
     */
    protected void reWriteReciprocalRecord(ReciprocalContext context) {
        // Writes each success record's local balance, foreign balance and status to
        // T_GL_ACCCURRENT by master id, using one timestamp for the whole batch.
        List<ReciprocalRecord> lstSuccessRecords = context.getSuccessRecords();
        Date modifyDate = TimeServiceHelper.now();
        List<Object[]> updateParams = new ArrayList<>(1024);
        Long zeroId = 0L;
        for (ReciprocalRecord record : lstSuccessRecords) {
            //主分录id为0的记录不更新
            if (zeroId.equals(record.getMasterId())) {
                continue;
            }
            updateParams.add(new Object[]{record.getAmountBal(), record.getAmountBalFor(), record.getStatus(),
                    modifyDate, context.getWriter(), record.getMasterId()});
        }
        if (!updateParams.isEmpty()) {
            DB.executeBatch(DBRoute.of("fi"), UPDATE_ACCCURRENT_SQL, updateParams);
            // The list is cleared only after an update ran; if every record had master id 0, the
            // records stay in the list.
            lstSuccessRecords.clear();
        }
    }

    /**
     * 从记录缓存中移除待核销余额为0的记录
     */
    private void delBalZeroRecords() {
        // Removes records with a zero foreign balance from the context after the run and clears
        // the list.
        List<ReciprocalRecord> balZeroRecords = ctx.getBalZeroRecords();
        //核销类型为1时，在缓存中累计已核销完毕的记录数
        if (ctx.getScheme().getWriteOffType() == 1) {
            // The key joins org, book type and a fixed suffix. The count is stored as a string and
            // grows by this run's settled records, so 12 stored plus 3 gives 15.
            String key = ctx.getScheme().getOrg() + "" + ctx.getScheme().getBookType() + "haswriteoffcount";
            String writeOffCount = cache.get(key);
            int num = StringUtils.isEmpty(writeOffCount) ? 0 : Integer.parseInt(writeOffCount);
            cache.put(key, num + balZeroRecords.size() + "");
        }

        Set<Long> excludeIds = null;
        // In simulation, records whose local balance is still non-zero are kept, so only records
        // settled in both currencies leave the context.
        if (ctx.IsSimulate()) {
            excludeIds = balZeroRecords.stream().filter(x -> x.getAmountBal().compareTo(BigDecimal.ZERO) != 0).map(x -> x.getId()).collect(Collectors.toSet());
        }
        // Clearing afterwards stops a later call from counting or removing the same records again.
        ctx.removeRecords(balZeroRecords, excludeIds);
        balZeroRecords.clear();
    }

    /**
     * Builds the special permission filter. Time and user services are created by class name from
     * the scheme, and the rule id from ReciprocalUtils decides the filter. An empty rule id, or
     * any exception (which is logged), yields null.
     */
    private QFilter getPermQFilter(ReciprocalContext context) {
        try {
            ITimeService timeService = (ITimeService) Class.forName(context.getScheme().getTimeService()).newInstance();
            IUserService userService = (IUserService) Class.forName(context.getScheme().getUserService()).newInstance();
            String ruleId = ReciprocalUtils.checkSpecialPerm(true);
            if (!StringUtils.isNotEmpty(ruleId)) {
                return null;
            }
            return ReciprocalUtils.getSpecialPermFilter(ruleId, timeService, userService);
        } catch (Exception e) {
            logger.error(e.toString());
            return null;
        }
    }
}
