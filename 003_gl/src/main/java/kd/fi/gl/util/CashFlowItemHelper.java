/*
 * Assigns cash flow items to voucher entries, recomputes each voucher's main and supplementary
 * cash flow status fields, and records signed cash flow log rows for later balance calculation.
 * The calVoucherStatus variants take a voucher, reverse the entry's old item into a LogList, apply
 * the new item, and pass the voucher to calAndSave. calAndSave sets the statuses through
 * calculateEntry, turns the LogList into insert parameters through updateBalance, and appends the
 * voucher to a caller-owned batch that is saved, logged and published once it holds more than 1000
 * vouchers. saveData does the same save for whatever is still in the batch, and calBal runs the
 * calculator for each collected org-booktype key. designCF fills entries from preset items,
 * hasCashflowbiz and permitDesignCashflow gate cash flow setup, and the static logFacts
 * accumulates counters and timings across all calls.
 */
package kd.fi.gl.util;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.PresetCashItemUtil;
import kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.util.PerformanceMonitor;
import kd.fi.gl.assistitem.CashFLowItemFlexValueGetter;
import kd.fi.gl.balcal.CalculatorCFs;
import kd.fi.gl.balcal.CashflowKey;
import kd.fi.gl.balcal.CashflowLog;
import kd.fi.gl.balcal.Key;
import kd.fi.gl.balcal.LogList;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.cache.LocalCacheHelper;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.common.AccountType;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.constant.Voucher;
import kd.fi.gl.flex.FlexValueJson;
import kd.fi.gl.notice.NoticeQueueParam;
import kd.fi.gl.notice.NoticeQueuePulisher;

/**
 * Static helper with a private constructor; its only mutable state is the shared logFacts
 * instance.
 */
public class CashFlowItemHelper {
    private CashFlowItemHelper(){}
    private static final Log logger = LogFactory.getLog(CashFlowItemHelper.class);


    /**
     * Shared, unsynchronized counters updated by the load, lookup and save paths below. The values
     * keep accumulating until init is called or the field is reassigned, and toString renders them
     * for logging.
     */
    public static LogFacts logFacts = new LogFacts();

    public static final int DEFAULT_BATCH_SIZE = 1000;

    public static class LogFacts {
        /**
         * Distinct voucher ids loaded, whereas loadSingleTotal counts every load, repeats
         * included, so the two differ when one voucher is processed several times.
         */
        private Set<Long> loadSingleVchs = new HashSet<>(8);
        private Long loadSingleTotal = 0L;
        private Long entriesTotal = 0L;
        private Long loadSingleTotalCost = 0L;
        private Long saveTotalCost = 0L;
        private Long publishTotalCost = 0L;

        private Long getCashAssFromAccountAssTotal = 0L;
        private Long getCashAssFromAccountAssTotalCost = 0L;

        /**
         * Replaces the voucher set and zeroes every counter, starting a fresh measurement window.
         */
        public void init() {
            this.loadSingleVchs = new HashSet<>(8);
            this.loadSingleTotal = 0L;
            this.entriesTotal = 0L;
            this.loadSingleTotalCost = 0L;
            this.saveTotalCost = 0L;
            this.publishTotalCost = 0L;
            this.getCashAssFromAccountAssTotal = 0L;
            this.getCashAssFromAccountAssTotalCost = 0L;
        }

        @Override
        public String toString() {
            return "LogFacts{" +
                    "loadSingleVchs.size=" + loadSingleVchs.size() +
                    ", loadSingleTotal=" + loadSingleTotal +
                    ", entriesTotal=" + entriesTotal +
                    ", loadSingleTotalCost=" + loadSingleTotalCost +
                    ", saveTotalCost=" + saveTotalCost +
                    ", publishTotalCost=" + publishTotalCost +
                    ", getCashAssFromAccountAssTotal=" + getCashAssFromAccountAssTotal +
                    ", getCashAssFromAccountAssTotalCost=" + getCashAssFromAccountAssTotalCost +
                    '}';
        }
    }
	/**
	 * Entity name passed to DB.genLongId, so each inserted log row's FID comes from this entity's
	 * id sequence.
	 */
	private static final String CashFlowName = "gl_cashflow_log";

    /**
     * Template completed by getInsertCashLogSql: '#' becomes one comma-terminated fcomassistNid
     * column per common assist key and '@' one extra ",?" per key. With 2 keys, '#' becomes
     * "fcomassist1id,fcomassist2id," and '@' becomes ",?,?", giving 15 columns and 15
     * placeholders. getListParams fills values in exactly this column order, so
     * CashflowKey.getKeyValues must supply FCFITEMID, FCURRENCYID, FASSGRPID and the assist
     * columns in that sequence.
     */
    private static final String insertCashLogSql = "INSERT INTO t_gl_cashflow_log(FID,FCREATETIME,FVOUCHERID,"
            + "FORGID,FBOOKTYPEID,FPERIODID,FCFITEMID,"
            + "FCURRENCYID,FASSGRPID,#"
            + "FAMOUNT,FCOUNT,FOPERATION,FCALCULATED) "
            + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?@)";

	/**
	 * Clears existing items on the listed entries. For type "1", an entry with a main item has the
	 * main item, amount and assist group cleared, and its supplementary item too if present. For
	 * type "2", only the supplementary item and amount are cleared. Each cleared item is first
	 * logged as a negative amount. Any other type changes no entry, but the voucher still passes
	 * through calAndSave. entryId.contains is a linear scan for each entry.
	 */
	public static void calVoucherStatus(long voucherId, List<Long> entryId,
                                        String type, Set<String> bookIds, List<Object[]> paramsList, List<DynamicObject> vouList) {

        // Loads the full voucher on every call; unlike the map-based overload, this load is not
        // counted in logFacts.
        DynamicObject vou = BusinessDataServiceHelper.loadSingle(voucherId, "gl_voucher");
		// The local currency id becomes part of every CashflowKey built for this voucher.
		long loccur = vou.getDynamicObject("localcur").getLong("id");
		LogList<CashflowKey> cashFlowLogList = new LogList<CashflowKey>();
		DynamicObjectCollection entrys = vou.getDynamicObjectCollection("entries");
        for (DynamicObject entry : entrys) {
            long id = entry.getLong("id");
            if (!entryId.contains(id)) {
                continue;
            }
            if ("1".equals(type)) {
                if (entry.getLong("maincfitem.id") != 0L) {
                    // The reversal must be logged before clearing, because addLogList reads the
                    // item masterid and amount from the entry; clearing first would log item 0
                    // with a zero amount.
                    addLogList(cashFlowLogList, entry, -1, 1, entry.getLong(
                            "maincfassgrp.id"), loccur);
                    entry.set("maincfitem", null);
                    entry.set("maincfamount", 0);
                    // The assist group is reset to 0 rather than null, which is the same "none"
                    // value getCashAssFromAccountAss returns.
                    entry.set("maincfassgrp", 0);
                }

                if (entry.getLong("suppcfitem.id") != 0L) {
                    addLogList(cashFlowLogList, entry, -1, 2, loccur);
                    entry.set("suppcfitem", null);
                    entry.set("suppcfamount", 0);
                }
            } else if ("2".equals(type)) {
                if (entry.getLong("suppcfitem.id") != 0L) {
                    addLogList(cashFlowLogList, entry, -1, 2, loccur);
                }
                // Under type "2" the supplementary fields are reset even when no item was set, so
                // the amount always ends up 0.
                entry.set("suppcfitem", null);
                entry.set("suppcfamount", 0);
            }
        }
        calAndSave(bookIds, paramsList, vouList, vou, cashFlowLogList);
	}

    /**
     * 保存现金流量相关数据
     *
     * @param paramsList
     * @param vouList
     */
    public static void saveData(List<Object[]> paramsList, List<DynamicObject> vouList) {
        // Saves the vouchers still pending after calAndSave's threshold check. The vouchers are
        // saved in a new transaction together with the async ict record call. On failure the
        // rollback is marked and the exception is rethrown, so neither the publish nor the log
        // insert below runs. The publish is requested even when vouList is empty, in which case
        // voucherIds is empty. The log rows are inserted after the transaction handle is closed.
        long saveDataStart = System.currentTimeMillis();

        Set<Long> voucherIds = new HashSet<>(vouList.size());
        List<String> ictVoucherIds = new ArrayList<>(vouList.size());
        for (DynamicObject obj : vouList) {
            long voucherId = obj.getLong("id");
            voucherIds.add(voucherId);
            ictVoucherIds.add(String.valueOf(voucherId));
        }

        if (!vouList.isEmpty()) {
            // requiresNew gives the save its own transaction, independent of any transaction the
            // caller holds.
            try (TXHandle handler = TX.requiresNew()) {
                try {
                    SaveServiceHelper.save(vouList.toArray(new DynamicObject[0]));
                    IctRecordUtil.asyncIctRecordCfValue(ictVoucherIds);
                } catch (Exception e) {
                    handler.markRollback();
                    throw e;
                }
            }
        }
        long pulishStart = System.currentTimeMillis();
        NoticeQueuePulisher pulisher = new NoticeQueuePulisher();
        // "designate_cf" notices carry the ids of every voucher just saved.
        NoticeQueueParam param = new NoticeQueueParam("designate_cf", voucherIds);
        pulisher.pulishAfterTx(param);
        long pulishEnd = System.currentTimeMillis();

		if (!paramsList.isEmpty()) {
			DBRoute gl = DBRoute.of("gl");
			if (!paramsList.isEmpty()) {
				DB.executeBatch(gl, getInsertCashLogSql(), paramsList);
			}
		}

        long saveDataEnd = System.currentTimeMillis();
        // Save cost here covers the save, the publish and the log insert together.
        logFacts.saveTotalCost += (saveDataEnd - saveDataStart);
        logFacts.publishTotalCost += (pulishEnd - pulishStart);
        logger.info("[T_preset]saveData_cost: {} ms, pulish_cost: {} ms", saveDataEnd - saveDataStart, pulishEnd - pulishStart);
    }

    /**
     * 计算凭证状态&更新现金流量日志&保存暂存凭证
     *
     * @param bookIds
     * @param paramsList
     * @param vouList
     * @param vou
     * @param cashFlowLogList
     */
    private static void calAndSave(Set<String> bookIds, List<Object[]> paramsList, List<DynamicObject> vouList, DynamicObject vou, LogList<CashflowKey> cashFlowLogList) {
        //设置凭证暂存时的状态
        calculateEntry(vou, false);
        //累算现金流量日志表
        updateBalance(vou, cashFlowLogList, bookIds, paramsList);
        // The voucher's log rows were already appended to paramsList by updateBalance, so both
        // lists grow in step, one voucher at a time.
        vouList.add(vou);
        // Flushes when the batch exceeds 1000 vouchers. For example, adding the 1001st voucher
        // saves all 1001, inserts their log rows, publishes, and empties both caller-owned lists.
        if (vouList.size() > 1000) {
            long calAndSaveStart = System.currentTimeMillis();

            Set<Long> voucherIds = new HashSet<>(vouList.size());
            List<String> ictVoucherIds = new ArrayList<>(vouList.size());
            for (DynamicObject obj : vouList) {
                long voucherId = obj.getLong("id");
                voucherIds.add(voucherId);
                ictVoucherIds.add(String.valueOf(voucherId));
            }

            // Same save-and-rollback pattern as saveData. If it throws, the log insert, the
            // publish and the list clearing are all skipped, so the lists keep their contents.
            try (TXHandle handler = TX.requiresNew()) {
                try {
                    SaveServiceHelper.save(vouList.toArray(new DynamicObject[0]));
                    IctRecordUtil.asyncIctRecordCfValue(ictVoucherIds);
                } catch (Exception e) {
                    handler.markRollback();
                    throw e;
                }
            }
            // Here the log rows are inserted before the publish, which is the reverse of the order
            // used in saveData.
            DBRoute gl = DBRoute.of("gl");
            if (!paramsList.isEmpty()) {
                DB.executeBatch(gl, getInsertCashLogSql(), paramsList);
            }
            long pulishStart = System.currentTimeMillis();
            NoticeQueuePulisher pulisher = new NoticeQueuePulisher();
            NoticeQueueParam param = new NoticeQueueParam("designate_cf", voucherIds);
            pulisher.pulishAfterTx(param);
            // Clearing the caller's lists starts a new batch; vouchers added later stay pending
            // until this threshold is reached again or saveData runs.
            vouList.clear();
            paramsList.clear();

            long calAndSaveEnd = System.currentTimeMillis();
            logFacts.saveTotalCost += (calAndSaveEnd - calAndSaveStart);
            // Publish cost is measured up to the end, so it also includes clearing the lists.
            logFacts.publishTotalCost += (calAndSaveEnd - pulishStart);
            logger.info("[T_preset]calAndSave_cost: {} ms, pulish_cost: {} ms", calAndSaveEnd - calAndSaveStart, calAndSaveEnd - pulishStart);
        }
    }

	/**
	 * assgrpId 默认为 0
	 */
	public static void calVoucherStatus(long voucherId, Map<Long, BigDecimal> map, long itemId,
                                        String type, Set<String> bookIds, List<Object[]> paramsList, List<DynamicObject> vouList, boolean isdealactivity) {
        // Passing assist group 0 makes getCashAssFromAccountAss return 0 without loading any
        // assist record.
        calVoucherStatus(voucherId, map, itemId, type, bookIds, paramsList, vouList, isdealactivity, 0L);
	}

    /**
     * Sets item itemId on every entry whose id maps to a non-null amount in map. Type "1" replaces
     * the main item, and any other type replaces the supplementary item. The old item is logged
     * negated and the new one positively, so changing an entry's main item from A (100) to B (80)
     * logs A with 100 negated and B with 80. The caller's isdealactivity flag, not the item's own
     * flag, decides whether an existing supplementary item is cleared. The work finishes in
     * calAndSave, which may flush the batch.
     */
    public static void calVoucherStatus(long voucherId, Map<Long, BigDecimal> map, long itemId,
                                        String type, Set<String> bookIds, List<Object[]> paramsList, List<DynamicObject> vouList, boolean isdealactivity, long assgrpId) {
        long loadSingleStart = System.currentTimeMillis();
        logFacts.loadSingleTotal++;
        logFacts.loadSingleVchs.add(voucherId);
        DynamicObject vou = BusinessDataServiceHelper.loadSingle(voucherId, "gl_voucher");
        long loadSingleEnd = System.currentTimeMillis();
        logFacts.loadSingleTotalCost += (loadSingleEnd - loadSingleStart);

        long loccur = vou.getDynamicObject("localcur").getLong("id");
        LogList<CashflowKey> cashFlowLogList = new LogList<CashflowKey>();
        DynamicObjectCollection entrys = vou.getDynamicObjectCollection("entries");
        // Loads only id, direction and isdealactivity from the cache; this partial object is what
        // gets stored on the entries.
        DynamicObject item = BusinessDataServiceHelper.loadSingleFromCache(itemId, "gl_cashflowitem", "id,direction,isdealactivity");
        for (DynamicObject entry : entrys) {
            logFacts.entriesTotal++;
            long entryId = entry.getLong("id");
            // Entries absent from map, or mapped to null, are left untouched.
            if (map.get(entryId) != null) {
                if ("1".equals(type)) {
                    if (entry.getLong("maincfitem.id") != 0L) {
                        addLogList(cashFlowLogList, entry, -1, 1, entry.getLong("maincfassgrp.id"), loccur);
                        if (entry.getLong("suppcfitem.id") != 0L) {
                            DynamicObject account = entry.getDynamicObject("account");
                            boolean isPL = GLUtil.isPLAcct(account);
                            // The supplementary item is removed only when the account's
                            // profit-and-loss flag equals isdealactivity (both true or both
                            // false); otherwise it stays alongside the new main item.
                            if ((isPL && isdealactivity) || (!isPL && !isdealactivity)) {
                                addLogList(cashFlowLogList, entry, -1, 2, loccur);
                                entry.set("suppcfitem", null);
                                entry.set("suppcfamount", 0);
                            }
                        }
                    }
                    entry.set("maincfitem", item);
                    entry.set("maincfamount", map.get(entryId));

                    long getCashAssFromAccountAssStart = System.currentTimeMillis();
                    // The cash flow assist group comes from the caller's assgrpId, so every
                    // matching entry of this voucher gets the same derived group.
                    long mainCFAssgrp = getCashAssFromAccountAss(assgrpId, item.getLong("id"));
                    long getCashAssFromAccountAssEnd = System.currentTimeMillis();
                    logFacts.getCashAssFromAccountAssTotal++;
                    logFacts.getCashAssFromAccountAssTotalCost += (getCashAssFromAccountAssEnd - getCashAssFromAccountAssStart);

                    entry.set("maincfassgrp", mainCFAssgrp);

                    // Reads back the item just assigned, so the positive log is written only when
                    // the new item has a nonzero id.
                    if (entry.getLong("maincfitem.id") != 0L) {
                        addLogList(cashFlowLogList, entry, 1, 1, mainCFAssgrp, loccur);
                    }
                } else {
                    if (entry.getLong("suppcfitem.id") != 0L) {
                        addLogList(cashFlowLogList, entry, -1, 2, loccur);
                    }
                    // For the supplementary side the old log is reversed before the new item
                    // replaces it, using the same read-after-set check as the main side.
                    entry.set("suppcfitem", item);
                    entry.set("suppcfamount", map.get(entryId));
                    if (entry.getLong("suppcfitem.id") != 0L) {
                        addLogList(cashFlowLogList, entry, 1, 2, loccur);
                    }
                }
            }
        }
        // The main and supplementary changes of all matching entries share one LogList, so the
        // voucher produces one set of log rows.
        calAndSave(bookIds, paramsList, vouList, vou, cashFlowLogList);
    }

    /*
    从科目核算维度组合中取出现金流量核算维度组合
     */
    private static Long getCashAssFromAccountAss(final Long accountAssgrpId, final Long cashflowId) {
        // 0 means the entry has no account assist group, so no cash flow assist group is derived.
        // The Long parameter is unboxed here.
        if (accountAssgrpId == 0L) {
            return 0L;
        }
        // The assist record's assvals JSON is parsed into FlexValueJson, and
        // CashFLowItemFlexValueGetter extracts the value that applies to cashflowId.
        DynamicObject assist = BusinessDataServiceHelper.loadSingleFromCache(accountAssgrpId, "gl_assist", "id");
        String assistValue = assist.getString("assvals");
        CashFLowItemFlexValueGetter cashFLowItemFlexValueGetter = new CashFLowItemFlexValueGetter();
        return cashFLowItemFlexValueGetter.getFromAccountFlexValueJson(new FlexValueJson(assistValue), cashflowId);
    }



	/**
	 * Supplementary logs always use assist group 0; only main logs carry a derived group.
	 */
	private static void addLogList(LogList<CashflowKey> cashFlowLogList,
	                               DynamicObject entry, int negate, int type, long loccur) {
        addLogList(cashFlowLogList, entry, negate, type, 0L, loccur);
	}

    /**
     * Builds one log for the main (type 1) or supplementary (any other type) item of an entry. The
     * log is keyed by item masterid, local currency, assist group and every common assist value,
     * with count 1, and is negated when negate is -1.
     */
    private static void addLogList(LogList<CashflowKey> cashFlowLogList,
                                   DynamicObject entry, int negate, int type, long assgrpId, long loccur) {
        long itemId;
        BigDecimal amt;

        if (1 == type) {
            // Uses masterid rather than id, so logs are keyed by the item's master record.
            itemId = entry.getLong("maincfitem.masterid");
            amt = entry.getBigDecimal("maincfamount");
        } else {
            itemId = entry.getLong("suppcfitem.masterid");
            amt = entry.getBigDecimal("suppcfamount");
        }
        // Uses the same key count as getInsertCashLogSql, so each key carries exactly as many
        // assist values as the SQL has fcomassist columns.
        int size = ComAssistTable.getMaxCommonAssistKeys().size();
        List<Long> comassit = new ArrayList<>(size);
        for (int i = 1; i <= size; i++) {
            // Reads the fields comassist1_id through comassistN_id, where N is the common assist
            // key count.
            comassit.add(entry.getLong("comassist" + i + "_id"));
        }
        CashflowKey cashFlowKey = new CashflowKey(itemId, loccur, assgrpId, comassit);
        CashflowLog cashFlowLog = new CashflowLog();
        cashFlowLog.setAmount(amt);
        cashFlowLog.setCount(1);
        if (negate == -1){
            cashFlowLog.negate();
        }
        cashFlowLogList.add(cashFlowKey, cashFlowLog);
    }

    /**
     * The SQL is rebuilt on each call from the current common assist key count.
     */
    private static String getInsertCashLogSql() {
        int size = ComAssistTable.getMaxCommonAssistKeys().size();
        return insertCashLogSql.replace("#", dynComassistField(size)).replace("@", dynParam(size));
    }

    /**
     * For size 3 this yields "fcomassist1id,fcomassist2id,fcomassist3id,"; the trailing comma
     * joins onto FAMOUNT in the template. For size 0 it yields an empty string.
     */
    private static String dynComassistField(int size) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= size; i++) {
            sb.append("fcomassist").append(i).append("id,");
        }
        return sb.toString();
    }

    /**
     * Emits one leading-comma placeholder per key, so size 2 yields ",?,?" after the template's
     * last fixed "?".
     */
    private static String dynParam(int size) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size; i++) {
            sb.append(",?");
        }
        return sb.toString();
    }

    /**
     * Converts one voucher's LogList into insert parameter arrays for the voucher's own period
     * with operation "submit", appends them to paramList, and records the voucher's org and book
     * type for calBal.
     */
    public static void updateBalance(DynamicObject vo,
                                     LogList<CashflowKey> cashFlowLogList, Set<String> orgBook, List<Object[]> paramList) {
        long orgId = vo.getLong("org_id");
        long bookTypeId = vo.getLong("booktype_id");
        long voucherId = vo.getLong("id");
        long periodId = vo.getLong("period_id");

        Map<Long, LogList<CashflowKey>> cfLogData = new HashMap<Long, LogList<CashflowKey>>();
        cfLogData.put(periodId, cashFlowLogList);

        if (cashFlowLogList.size() != 0) {
            cfLogData.put(periodId, cashFlowLogList);
        }
        String operate = "submit";
        List<Object[]> newBalParams = getListParams(orgId, bookTypeId, voucherId, cfLogData, operate);
        paramList.addAll(newBalParams);

        // The "orgId-bookTypeId" format is what calBal splits on '-'; the set removes duplicates
        // across vouchers.
        orgBook.add(orgId + "-" + bookTypeId);
    }

    /**
     * Produces one parameter array per key in each period's LogList. The layout is id, create
     * time, voucher, org, book type, period, the key values, amount, count, operation and
     * calculated flag, which matches the insert column order.
     */
    private static List<Object[]> getListParams(long orgId, long bookTypeId, long voucherId, Map<Long,
            LogList<CashflowKey>> logListMap, String operate) {
        List<Object[]> result = new ArrayList<>(logListMap.size());
        for (Map.Entry<Long, LogList<CashflowKey>> entry : logListMap.entrySet()) {
            long periodId = entry.getKey();
            LogList<CashflowKey> logList = entry.getValue();
            Map<CashflowKey, kd.fi.gl.balcal.Log> balMap = logList.getData();

            for (Map.Entry<? extends Key, kd.fi.gl.balcal.Log> entry2 : balMap.entrySet()) {
                Long[] groupKey = entry2.getKey().getKeyValues();

                List<Object> params = new ArrayList<>(groupKey.length + 6);
                // A new id is generated for each key before the zero check below.
                long id = getIdOnCashFlow();
                params.add(id);
                params.add(new Date());
                params.add(voucherId);
                params.add(orgId);
                params.add(bookTypeId);
                params.add(periodId);

                for (long keyPart : groupKey) {
                    params.add(keyPart);
                }

                CashflowLog cashLog = (CashflowLog) entry2.getValue();
                // Logs whose isZero is true produce no row.
                if (cashLog.isZero()) {
                    continue;
                }
                params.add(cashLog.getAmount());
                params.add(cashLog.getCount());
                params.add(operate);
                // Rows are inserted with FCALCULATED false, which is the state hasCashflowbiz
                // looks for when it checks for logs still awaiting calculation.
                params.add(false);

                result.add(params.toArray());
            }
        }
        return result;
    }

    private static long getIdOnCashFlow() {
        return DB.genLongId(CashFlowName);
    }

    /**
     * Runs CalculatorCFs over gl_cashflow_log once for each "org-booktype" key gathered by
     * updateBalance, passing a null period. Each key is trimmed, then split into its org and book
     * type ids.
     */
    public static void calBal(Set<String> orgBooktypes) {

        for (String bookId : orgBooktypes) {
            String[] ids = bookId.trim().split("-");

            CalculatorCFs.calculator(Long.parseLong(ids[0]), Long.parseLong(ids[1]), null, "gl_cashflow_log", false);
        }
    }

    /**
     * Sets mainstatus and suppstatus from the entry summary. Vouchers with sourcetype "1" get
     * "0"/"0" and return before the description and totals are updated. With a cash account and a
     * designated main item, mainstatus is "3" when the designated main amount equals the cash net
     * total and "2" otherwise, so 500 against 500 gives "3" and 450 against 500 gives "2".
     * localSet also decides whether cash entries contribute to the other flags.
     */
    public static void calculateEntry(DynamicObject vchDyn, boolean localSet) {
        if ("1".equals(vchDyn.getString("sourcetype"))) {
            vchDyn.set("mainstatus", "0");
            vchDyn.set("suppstatus", "0");
            return;
        }
        VoucherEntriesSummary result = calculateCashFlowOnVch(vchDyn, localSet);

        if (result.isExistsCashAccount()) {
            if (result.isExistsPlAccount()) {
                if (result.isMainCfDesignated()) {
                    // compareTo ignores scale, so 500.00 and 500 count as equal.
                    if (result.getDesiginatedMainAmt().compareTo(result.getCashAccountDebitTotal()) == 0) {
                        vchDyn.set("mainstatus", "3");
                    } else {
                        vchDyn.set("mainstatus", "2");
                    }
                    setSuppStatus(vchDyn, result);
                } else {
                    vchDyn.set("mainstatus", "1");
                    if (localSet) {
                        setSuppStatus(vchDyn,result);
                    } else {
                        // Without localSet, a cash and profit-and-loss voucher with no main item
                        // gets supplementary status "0" instead of a computed one.
                        vchDyn.set("suppstatus", "0");
                    }
                }
            } else {
                if (result.isExistsNotCachNotPlAccount()) {
                    if (result.isMainCfDesignated()) {
                        if (result.getDesiginatedMainAmt().compareTo(result.getCashAccountDebitTotal()) == 0) {
                            vchDyn.set("mainstatus", "3");
                        } else {
                            vchDyn.set("mainstatus", "2");
                        }
                    } else {
                        vchDyn.set("mainstatus", "1");
                    }
                    setSuppStatus(vchDyn,result);
                } else {
                    vchDyn.set("mainstatus", "0");
                    vchDyn.set("suppstatus", "0");
                }
            }
        } else if (result.isExistsPlAccount()) {
            vchDyn.set("mainstatus", "0");
            if (result.isExistsNotCachNotPlAccount()) {
                setSuppStatus(vchDyn,result);
            } else {
                vchDyn.set("suppstatus", "0");
            }
        } else {
            // Only accounts that are neither cash nor profit-and-loss: a designated supplementary
            // total of zero gives "c", a nonzero total gives "b", and no designation gives "a".
            if (result.isExistsNotCachNotPlAccount()) {
                vchDyn.set("mainstatus", "0");
                if (result.isSuppCfDesignated()) {
                    if (result.getDesiginatedSuppAmt().compareTo(BigDecimal.ZERO) == 0) {
                        vchDyn.set("suppstatus", "c");
                    } else {
                        vchDyn.set("suppstatus", "b");
                    }
                } else {
                    vchDyn.set("suppstatus", "a");
                }
            } else {
                vchDyn.set("mainstatus", "0");
                vchDyn.set("suppstatus", "0");
            }
        }
        // Description and debit/credit totals are taken from the summary on every path except the
        // sourcetype "1" early return.
        vchDyn.set("vdescription", result.getVchDesc());
        vchDyn.set("debitlocamount", result.getDebitLocTotal().getSum());
        vchDyn.set("creditlocamount", result.getCreditLocTotal().getSum());
    }

    /**
     * Builds the summary by folding every entry through the entry-level calculateEntry. An empty
     * entry list returns the default summary without a description, and the description otherwise
     * comes from the first entry, trimmed.
     */
    public static VoucherEntriesSummary calculateCashFlowOnVch(DynamicObject vchDyn, boolean localSet) {
        VoucherEntriesSummary result = new VoucherEntriesSummary();

        DynamicObjectCollection entries = vchDyn.getDynamicObjectCollection("entries");
        if (entries.isEmpty()) {
            return result;
        }

        result.setVchDesc(entries.get(0).getString("edescription").trim());
        for (DynamicObject entry : entries) {
            calculateEntry(result, entry, localSet);
        }

        return result;
    }

    /**
     * Accumulates one entry into the summary. Entries without an account or with a budget account
     * type are skipped entirely, so they affect neither the totals nor the flags. Cash accounts
     * add debit minus credit to the cash net total and, when localSet is false, stop there.
     */
    private static void calculateEntry(VoucherEntriesSummary result, DynamicObject entry, boolean localSet) {
        DynamicObject accDyn = entry.getDynamicObject("account");
        if (accDyn == null || AccountType.isBudgetType(accDyn.getLong("accounttype_id"))) {
            return;
        }

        //累计当前记录借贷金额合计，和单据借贷金额合计
        BigDecimal creditLoc = entry.getBigDecimal("creditlocal");
        BigDecimal debitLoc = entry.getBigDecimal("debitlocal");
        result.getDebitLocTotal().accumulate(debitLoc);
        result.getCreditLocTotal().accumulate(creditLoc);

        boolean isCashAcct = GLUtil.isCashAcct(accDyn);
        if (isCashAcct) {
            if (!result.isExistsCashAccount()) {
                result.setExistsCashAccount(true);
            }
            //累计现金科目借方金额合计
            result.setCashAccountDebitTotal(result.getCashAccountDebitTotal().
                    add(debitLoc).subtract(creditLoc));

            // This return keeps cash entries out of the profit-and-loss flags, the designated
            // amounts and net profit whenever localSet is false.
            if (!localSet) {
                return;
            }
        }

        boolean isPlAccount = GLUtil.isPLAcct(accDyn);
        // An account that is neither profit-and-loss nor cash sets the "other account" flag used
        // by the status decisions.
        if (!result.isExistsNotCachNotPlAccount() && !isPlAccount && !isCashAcct) {
            result.setExistsNotCachNotPlAccount(true);
        }

        if (!result.isExistsPlAccount() && isPlAccount) {
            result.setExistsPlAccount(true);
        }

        DynamicObject mainItem = entry.getDynamicObject("maincfitem");
        BigDecimal mainCfAmt = entry.getBigDecimal("maincfamount");
        DynamicObject suppItem = entry.getDynamicObject("suppcfitem");
        BigDecimal suppCfAmt = entry.getBigDecimal("suppcfamount");

        if (mainItem != null) {
            if (!result.isMainCfDesignated()) {
                result.setMainCfDesignated(true);
            }

            //累计指定现金流量主项合计
            boolean in = true;
            // Main items with direction "o" subtract their amount, and all others add it. For
            // example, an item of 300 and an "o" item of 100 give a designated main amount of 200.
            if ("o".equals(mainItem.getString("direction"))) {
                result.setDesiginatedMainAmt(result.getDesiginatedMainAmt().subtract(mainCfAmt));
                in = false;
            } else {
                result.setDesiginatedMainAmt(result.getDesiginatedMainAmt().add(mainCfAmt));
            }

            boolean isDealActivity = mainItem.getBoolean("isdealactivity");
            if (!result.isMainCfDesignatedOnPlAcct() && (isPlAccount)) {
                //设置关联损益指定主项标记
                result.setMainCfDesignatedOnPlAcct(true);
            }

            // Only items marked isdealactivity feed the activities amount, using the same sign as
            // the designated main amount.
            if (isDealActivity) {
                BigDecimal amtOnActivities = result.getAmtOnActivities();
                amtOnActivities = in ? amtOnActivities.add(mainCfAmt) : amtOnActivities.subtract(mainCfAmt);
                result.setAmtOnActivities(amtOnActivities);
            }
        }

        //累计本凭证损益科目净利润
        if (isPlAccount) {
            // Net profit is credit minus debit, so a profit-and-loss entry with credit 800 adds
            // 800.
            result.setNetProfit(result.getNetProfit().add(creditLoc).subtract(debitLoc));
        }

        //累计指定现金流量附项合计
        if (suppItem != null) {
            // Supplementary amounts are summed as stored, with no direction sign applied.
            result.setDesiginatedSuppAmt(result.getDesiginatedSuppAmt().add(suppCfAmt));
            if (!result.isSuppCfDesignated()) {
                result.setSuppCfDesignated(true);
            }
        }
    }

    /**
     * Compares the expected supplementary amount, activities minus net profit, with the designated
     * supplementary total. With activities 1000 and net profit 800, the expected amount is 200: a
     * designated 200 gives "3", and a designated 150 gives "2", or "0" when a cash account exists
     * but no main item is designated. An unequal amount with nothing designated gives "1", and an
     * equal amount with nothing designated gives "0".
     */
    private static void setSuppStatus(DynamicObject vchDyn, VoucherEntriesSummary result) {
        BigDecimal suppAmt = result.getAmtOnActivities().subtract(result.getNetProfit());

        if (suppAmt.compareTo(result.getDesiginatedSuppAmt()) != 0) {
            if (result.isExistsCashAccount() && !result.isMainCfDesignated()) {
                vchDyn.set("suppstatus", "0");
            } else {
                if (result.isSuppCfDesignated()) {
                    vchDyn.set("suppstatus", "2");
                } else {
                    vchDyn.set("suppstatus", "1");
                }
            }
        } else if (suppAmt.compareTo(result.getDesiginatedSuppAmt()) == 0) {
            if (result.isSuppCfDesignated()) {
                vchDyn.set("suppstatus", "3");
            } else {
                vchDyn.set("suppstatus","0");
            }
        }
    }

    //自动指定现金流量
    public static void designCF(DynamicObject v) {
        // Fills entries from preset items according to the statuses already on the voucher, so
        // calculateEntry must have set them first. A voucher with sourcetype "1" is skipped. With
        // mainstatus "1", every non-cash entry gets a preset main item and possibly a
        // supplementary one; otherwise, with suppstatus "1", every non-profit-and-loss entry gets
        // a preset supplementary item. An entry without an account ends the method, leaving later
        // entries unchanged.
        if ("1".equals(v.getString("sourcetype"))) {
            return;
        }

        String mainstatus = v.getString("mainstatus");
        String suppstatus = v.getString("suppstatus");

        if ("1".equals(mainstatus)) {
            DynamicObjectCollection col = v.getDynamicObjectCollection("entries");
            long orgId = v.getLong(Voucher.id_("org"));
            for (DynamicObject entry : col) {
                DynamicObject account = entry.getDynamicObject("account");
                if (null == account) {
                    return;
                }
                if (!GLUtil.isCashAcct(account)) {
                    // The side is debit when the local debit is nonzero, otherwise credit, so an
                    // entry with both zero is looked up as "creditlocal".
                    String field = entry.getBigDecimal("debitlocal").signum() != 0 ? "debitlocal" : "creditlocal";
                    long assgrpId = entry.getLong("assgrp_id");

                    // getPresetCFItem always returns two elements, main then supplementary, and
                    // either can be null.
                    DynamicObject[] cfItems = getPresetCFItem(orgId, assgrpId, field, account);
                    DynamicObject mainItem = cfItems[0];
                    DynamicObject suppItem = cfItems[1];

                    setMainCF(mainItem, suppItem, entry, account);
                }
            }
        } else if ("1".equals(suppstatus)) {
            DynamicObjectCollection col = v.getDynamicObjectCollection("entries");
            long orgId = v.getLong(Voucher.id_("org"));

            for (DynamicObject entry : col) {
                DynamicObject account = entry.getDynamicObject("account");
                if (null == account) {
                    return;
                }
                boolean isPL = GLUtil.isPLAcct(account);
                if (!isPL) {
                    String field = entry.getBigDecimal("debitlocal").signum() != 0 ? "debitlocal" : "creditlocal";
                    long assgrpId = entry.getLong("assgrp_id");
                    DynamicObject[] cfItems = getPresetCFItem(orgId, assgrpId, field, account);
                    DynamicObject suppItem = cfItems[1];
                    if (suppItem != null) {
                        entry.set("suppcfitem", suppItem);
                        // The supplementary amount is credit minus debit, so a debit of 100 gives
                        // -100.
                        entry.set("suppcfamount", (entry.getBigDecimal("creditlocal")
                                .subtract(entry.getBigDecimal("debitlocal"))));

                    }
                }
            }
        }
    }

    /**
     * Applies a preset main item and, depending on the account, its supplementary item. The main
     * amount is (credit - debit) times -1 for direction "o", so a debit of 100 gives 100 for an
     * "o" item and -100 otherwise. When there is no main item, nothing is set even if a
     * supplementary item exists.
     */
    private static void setMainCF(DynamicObject cfItem, DynamicObject suppItem, DynamicObject entry,
                                                                 DynamicObject account) {
        if (cfItem != null) {
            BigDecimal dc = BigDecimal.ONE;
            if ("o".equals(cfItem.getString("direction"))) {
                dc = dc.negate();
            }

            entry.set("maincfitem", cfItem);
            entry.set("maincfamount",(entry.getBigDecimal("creditlocal")
                    .subtract(entry.getBigDecimal("debitlocal"))).multiply(dc));

            if (suppItem != null) {
                boolean isdealactivity = cfItem.getBoolean("isdealactivity");
                boolean isPL = GLUtil.isPLAcct(account);
                // A profit-and-loss account with a non-activity item gets debit minus credit, and
                // a non-profit-and-loss account with an activity item gets credit minus debit. The
                // other two combinations leave the supplementary fields unchanged.
                if (isPL && !isdealactivity) {
                    entry.set("suppcfitem", suppItem);
                    entry.set("suppcfamount", (entry.getBigDecimal("debitlocal")
                            .subtract(entry.getBigDecimal("creditlocal"))));
                } else if (!isPL && isdealactivity) {
                    entry.set("suppcfitem", suppItem);
                    entry.set("suppcfamount", (entry.getBigDecimal("creditlocal")
                            .subtract(entry.getBigDecimal("debitlocal"))));
                }
            }
        }
    }

    /**
     * 从预设现金流量项目中获取主项和附项
     *
     * @param orgId
     * @param assgrp
     * @param field
     * @param acct
     *
     * @return
     */
    private static DynamicObject[] getPresetCFItem(long orgId, long assgrp, String field, DynamicObject acct) {
        // Two cache levels are used. A global flag records whether any preset rows exist, and
        // while it is false every lookup returns two nulls without querying. Per org and account
        // table, a map caches results by "accountId-assgrp-field", for example
        // "1001-0-debitlocal".
        CacheKey cacheKey1 = CacheKey.getCacheKey(CacheKeyPrefix.GL_CashFlowPS);
        Boolean hasExist = LocalCacheHelper.get(cacheKey1, Boolean.class);
        if (hasExist != null) {
            if (!hasExist) {
                return new DynamicObject[]{null, null};
            }
        } else {
            hasExist = QueryServiceHelper.exists("gl_presetcashflowitem", null);
            LocalCacheHelper.put(cacheKey1, hasExist);
            if (!hasExist) {
                return new DynamicObject[]{null, null};
            }
        }

        CacheKey cacheKey = CacheKey.getCacheKey(CacheKeyPrefix.GL_CashFlowPS, orgId, acct.getLong("accounttable_id"));
        // On a hit the result is reused; on a miss the DB result is added to the map returned from
        // the cache.
        Map<String, DynamicObject[]> items = LocalCacheHelper.get(cacheKey, Map.class);
        String key = acct.getLong("id") + "-" + assgrp + "-" + field;
        if (items != null) {
            if (items.containsKey(key)) {
                return items.get(key);
            } else {
                DynamicObject[] presetCF = getPresetCFItemFromDB(orgId, assgrp, field, acct);
                items.put(key, presetCF);
                return presetCF;
            }
        }
        // With no map cached yet, a new one holding just this key is stored.
        DynamicObject[] presetCF = getPresetCFItemFromDB(orgId, assgrp, field, acct);
        items = new HashMap<>();
        items.put(key, presetCF);
        LocalCacheHelper.put(cacheKey, items);
        return presetCF;
    }

    /**
     * Queries the preset item ids for one account, side and assist group. Debit maps to "1" and
     * anything else to "-1". Two otherwise identical params differ only in item type, "1" for the
     * main item and "3" for the supplementary item, and are resolved in a single batch call.
     */
    private static DynamicObject[] getPresetCFItemFromDB(long orgId, long assgrp, String field, DynamicObject acct) {
        String dc;
        if ("debitlocal".equals(field)) {
            dc = "1";
        } else {
            dc = "-1";
        }
        List<PresetCashFlowItemParam> paramList = new ArrayList<>(2);

        PresetCashFlowItemParam param = new PresetCashFlowItemParam();
        param.setAcctId(acct.getLong("id"));
        param.setAcctLongnumber(acct.getString("longnumber"));
        param.setDc(dc);
        param.setAssgrp(assgrp);
        param.setItemType("1");
        paramList.add(param);

        PresetCashFlowItemParam param1 = new PresetCashFlowItemParam();
        param1.setAcctId(acct.getLong("id"));
        param1.setAcctLongnumber(acct.getString("longnumber"));
        param1.setDc(dc);
        param1.setAssgrp(assgrp);
        param1.setItemType("3");
        paramList.add(param1);

        Map<PresetCashFlowItemParam, Long> map =
                PresetCashItemUtil.batchGetCashFlowItemIds(paramList, orgId, acct.getLong("accounttable_id"));

        // Results are read back with the same param instances that were submitted.
        Long mainItemId = map.get(param);
        Long suppItemId = map.get(param1);

        DynamicObject mainItem = null;
        DynamicObject suppItem = null;
        // Null or 0 ids yield a null item; otherwise the full item is loaded from the cache.
        if (mainItemId != null && mainItemId != 0L) {
            mainItem = BusinessDataServiceHelper.loadSingleFromCache(mainItemId,  "gl_cashflowitem");
        }

        if (suppItemId != null && suppItemId != 0L) {
            suppItem = BusinessDataServiceHelper.loadSingleFromCache(suppItemId, "gl_cashflowitem");
        }

        return new DynamicObject[]{mainItem, suppItem};
    }

    /**
     * Writes the main status into param[0] and the supplementary status into param[1] from
     * validator flags, following the same decision tree as calculateEntry with these differences.
     * Cash and profit-and-loss accounts with no main item set both to "1". Cash without
     * profit-and-loss accounts or other accounts leaves param untouched. With neither cash nor
     * profit-and-loss accounts, "a" is set without checking supplementary designation.
     */
    public static void setCFStatus(Object[] param, VoucherSaveValidatorParam cp) {
        if (cp.isHashCash()) {
            if (cp.isHasPL()) {
                if (cp.isHashMainCf()) {
                    if (cp.getCashtotalused().compareTo(cp.getCashtotalamt()) == 0) {
                        param[0] = "3";
                    } else {
                        param[0] = "2";
                    }
                    setDesignStatus(param,cp);
                } else {
                    param[0] = "1";
                    param[1] = "1";
                }
            } else {
                if (cp.isNotC_NotPL()) {
                    if (cp.isHashMainCf()) {
                        if (cp.getCashtotalused().compareTo(cp.getCashtotalamt()) == 0) {
                            param[0] = "3";
                        } else {
                            param[0] = "2";
                        }
                    } else {
                        param[0] = "1";
                    }
                    setDesignStatus(param, cp);
                }
            }
        } else {
            if (cp.isHasPL()) {
                param[0] = "0";
                if (cp.isNotC_NotPL()) {
                    setDesignStatus(param, cp);
                } else {
                    param[1] = "0";
                }
            } else {
                if (cp.isNotC_NotPL()) {
                    param[0] = "0";
                    param[1] = "a";
                } else {
                    param[0] = "0";
                    param[1] = "0";
                }
            }
        }
    }

    /**
     * Applies the same comparison as setSuppStatus, with cashAmt[0] minus cashAmt[1] as the
     * expected amount and cashAmt[2] as the designated amount, writing the result into param[1].
     */
    private static void setDesignStatus(Object[] param, VoucherSaveValidatorParam cp) {
        BigDecimal[] cashAmt = cp.getCashAmt();

        BigDecimal suppAmt = cashAmt[0].subtract(cashAmt[1]);
        if (suppAmt.compareTo(cashAmt[2]) != 0) {
            if (cp.isHashCash() && !cp.isHashMainCf()) {
                param[1] = "0";
            } else {
                if (cp.isHasSuppCf()) {
                    param[1] = "2";
                } else {
                    param[1] = "1";
                }
            }
        } else if (suppAmt.compareTo(cashAmt[2]) == 0) {
            if (cp.isHasSuppCf()) {
                param[1] = "3";
            } else {
                param[1] = "0";
            }
        }
    }

    /**
     * Batch variant of calVoucherStatus. Vouchers come from vchMap instead of being loaded, so the
     * loadSingle timing measures only the map lookup. The item comes from itemId or, when that is
     * null, from entryidItemIdMap, and must be in cfItemMap; otherwise KDBizException is thrown.
     * The assist group falls back to each entry's own assgrp, and isdealactivity is read from the
     * item itself.
     */
    public static void calVoucherStatusV1(long voucherId, Map<Long, BigDecimal> map, String type, Set<String> bookIds, List<Object[]> paramsList, List<DynamicObject> vouList, Map<Long, DynamicObject> cfItemMap, Map<Long, Long> entryidItemIdMap, Long itemId, Long assgrpId, Map<Long, DynamicObject> vchMap) {
        long loadSingleStart = System.currentTimeMillis();
        logFacts.loadSingleTotal++;
        logFacts.loadSingleVchs.add(voucherId);

        DynamicObject vou = vchMap.get(voucherId);

        long loadSingleEnd = System.currentTimeMillis();
        logFacts.loadSingleTotalCost += (loadSingleEnd - loadSingleStart);

        long loccur = vou.getDynamicObject("localcur").getLong("id");
        LogList<CashflowKey> cashFlowLogList = new LogList<CashflowKey>();
        DynamicObjectCollection entrys = vou.getDynamicObjectCollection("entries");
        for (DynamicObject entry : entrys) {
            logFacts.entriesTotal++;
            long entryId = entry.getLong("id");
            if (map.get(entryId) != null) {
                Long itemIdParam = itemId;
                if (null == itemIdParam) {
                    itemIdParam = entryidItemIdMap.get(entryId);
                    if (null == itemIdParam) {
                        throw new KDBizException("itemId is null, entryId: " + entryId);
                    }
                }

                DynamicObject item = cfItemMap.get(itemIdParam);
                if (null == item) {
                    throw new KDBizException("item is null, itemId: " + itemIdParam);
                }
                Long assgrpIdParam = assgrpId;
                if (null == assgrpIdParam) {
                    // With a null assgrpId, each entry derives its cash flow assist group from its
                    // own account assist group.
                    assgrpIdParam = entry.getLong("assgrp.id");
                }

                // Unlike the other overload, the item's own activity flag decides whether an
                // existing supplementary item is cleared.
                boolean isdealactivity = item.getBoolean("isdealactivity");
                if ("1".equals(type)) {
                    if (entry.getLong("maincfitem.id") != 0L) {
                        addLogList(cashFlowLogList, entry, -1, 1, entry.getLong("maincfassgrp.id"), loccur);
                        if (entry.getLong("suppcfitem.id") != 0L) {
                            DynamicObject account = entry.getDynamicObject("account");
                            boolean isPL = GLUtil.isPLAcct(account);
                            if ((isPL && isdealactivity) || (!isPL && !isdealactivity)) {
                                addLogList(cashFlowLogList, entry, -1, 2, loccur);
                                entry.set("suppcfitem", null);
                                entry.set("suppcfamount", 0);
                            }
                        }
                    }
                    entry.set("maincfitem", item);
                    entry.set("maincfamount", map.get(entryId));

                    long getCashAssFromAccountAssStart = System.currentTimeMillis();
                    long mainCFAssgrp = getCashAssFromAccountAss(assgrpIdParam, item.getLong("id"));
                    long getCashAssFromAccountAssEnd = System.currentTimeMillis();
                    logFacts.getCashAssFromAccountAssTotal++;
                    logFacts.getCashAssFromAccountAssTotalCost += (getCashAssFromAccountAssEnd - getCashAssFromAccountAssStart);

                    entry.set("maincfassgrp", mainCFAssgrp);

                    if (entry.getLong("maincfitem.id") != 0L) {
                        addLogList(cashFlowLogList, entry, 1, 1, mainCFAssgrp, loccur);
                    }
                } else {
                    if (entry.getLong("suppcfitem.id") != 0L) {
                        addLogList(cashFlowLogList, entry, -1, 2, loccur);
                    }
                    entry.set("suppcfitem", item);
                    entry.set("suppcfamount", map.get(entryId));
                    if (entry.getLong("suppcfitem.id") != 0L) {
                        addLogList(cashFlowLogList, entry, 1, 2, loccur);
                    }
                }
            }
        }
        calAndSave(bookIds, paramsList, vouList, vou, cashFlowLogList);
    }

    /**
     * 检查是否已存在现金流量业务，存在时返回提示信息，否则返回 null
     * @param orgId
     * @param booktypeId
     * @param periodId
     * @return
     */
    public static String hasCashflowbiz(long orgId, long booktypeId, long periodId) {
        // Runs four checks in order and returns the localized message of the first that matches,
        // or null when none does. The checks look for temporary vouchers with cash flow in an
        // earlier period, cash flow rows with nonzero count before the period, uncalculated log
        // rows before the period, and undeleted initial cash flow data in any period.
        boolean hasBiz = false;
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select distinct fvoucherid from t_gl_tempvoucher_cf_index where ", new Object[0]);
        sqlBuilder.append("forgid = ? ", new Object[]{orgId});
        // Collects the distinct temporary-voucher ids indexed for the org from the "fi" route,
        // timed by PerformanceMonitor. The index query filters only by org, so book type and
        // period are checked against gl_voucher below.
        List<Long> vouvherIds = (List<Long>) PerformanceMonitor.watch(() -> {
            return (List) DB.query(DBRoute.of("fi"), sqlBuilder, new ResultSetHandler<List<Long>>() {
                public List<Long> handle(ResultSet rs) throws Exception {
                    List<Long> voucherIds = new ArrayList(16);

                    while(rs.next()) {
                        voucherIds.add(rs.getLong(1));
                    }

                    return voucherIds;
                }
            });
        }, 10, sqlBuilder);
        // An empty id list skips the voucher check, and the method moves on to the cash flow
        // table.
        if (vouvherIds.size() > 0) {
            QFilter idf = new QFilter("id", "in", vouvherIds);
            QFilter bookTypeFilter = new QFilter("booktype", "=", booktypeId);
            QFilter periodFilter = new QFilter("period", "<", periodId);
            hasBiz = QueryServiceHelper.exists("gl_voucher", new QFilter[]{idf, bookTypeFilter, periodFilter});
        }
        if (hasBiz) {
            return ResManager.loadKDString("存在暂存凭证已指定现金流量，请取消指定后再试。", "CashFlowItemHelper_0", "fi-gl-common", new Object[0]);
        } else {
            QFilter orgFilter = new QFilter("org", "=", orgId);
            QFilter bookTypeFilter = new QFilter("booktype", "=", booktypeId);
            QFilter counteFilter = new QFilter("count", "!=", 0);
            QFilter periodFilter = new QFilter("period", "<", periodId);
            // Only items whose isprefit is "0" are considered, in both the cash flow table and log
            // checks.
            QFilter prefitFilter = new QFilter("cfitem.isprefit", "=", "0");
            hasBiz = QueryServiceHelper.exists("gl_cashflow", new QFilter[]{orgFilter, bookTypeFilter, counteFilter, periodFilter, prefitFilter});
            if (hasBiz) {
                return ResManager.loadKDString("现金流量表中存在本期发生，请先取消相关现金流量指定后再试。", "CashFlowItemHelper_1", "fi-gl-common", new Object[0]);
            } else {
                QFilter calculatedFilter = new QFilter("calculated", "=", false);
                // Matches rows written with calculated false by getListParams that calBal has not
                // yet processed.
                hasBiz = QueryServiceHelper.exists("gl_cashflow_log", new QFilter[]{orgFilter, bookTypeFilter, calculatedFilter, periodFilter, prefitFilter});
                if (hasBiz) {
                    return ResManager.loadKDString("存在未计算的现金流量日志，请等待日志全部计算完成后再试。", "CashFlowItemHelper_2", "fi-gl-common", new Object[0]);
                } else {
                    QFilter deleteFilter = new QFilter("tabdelete", "=", false);
                    // No period filter applies here, so any undeleted initial data for the org and
                    // book type blocks.
                    hasBiz = QueryServiceHelper.exists("gl_initcashflow", new QFilter[]{orgFilter, bookTypeFilter, deleteFilter});
                    if (hasBiz) {
                        return ResManager.loadKDString("存在现金流量初始化数据，请先删除现金流量初始化数据后再试。", "CashFlowItemHelper_3", "fi-gl-common", new Object[0]);
                    } else {
                        return null;
                    }
                }
            }
        }
    }

    /**
     * 是否允许指定现金流量
     * @param model
     * @return
     */
    public static boolean permitDesignCashflow(IDataModel model) {
        // Reads the book and period from the form model; period_id is unboxed from Long.
        DynamicObject book = (DynamicObject) model.getValue("book");
        long period = (Long) model.getValue("period_id");

        return permitDesignCashflowByPeriod(book.getLong(GLField.id_("cashinitperiod")), period);
    }

    public static boolean permitDesignCashflow(long bookId, long curPeriod) {
        // The result is cached in ThreadCache under a key built from bookId and curPeriod, so
        // repeated checks in the same thread skip the book load.
        return ThreadCache.get(String.format("permitDesignCashflow: %1$s-%2$s", bookId, curPeriod), () -> {
            DynamicObject book = BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook","cashinitperiod",new QFilter[]{new QFilter("id","=",bookId)});
            return permitDesignCashflowByPeriod(book.getLong(GLField.id_("cashinitperiod")), curPeriod);
        });
    }

    public static boolean permitDesignCashflowByPeriod(long bookCFPeriod, long curPeriod) {
        // A cash flow start period of 0 means none is set, so designation is refused; otherwise
        // the current period must not precede it. With start 5, current period 4 gives false,
        // while 5 or 6 gives true.
        if (bookCFPeriod == 0 || bookCFPeriod > curPeriod) {
            //不允许指定现金流量
            return false;
        }
        return true;
    }
}
