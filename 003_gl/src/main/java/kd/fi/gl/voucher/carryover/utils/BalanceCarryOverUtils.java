/*
 * Keeps a record of which voucher entries were produced by balance carry-over, keyed by org, book
 * type, account, assist group, currency and measure unit in gl_carryover_record. Before carry-over
 * vouchers are generated, existLog looks up records that match the contexts and reports their
 * voucher numbers and rows. On voucher save, writeLog inserts the records or drops those of
 * removed entries, and on voucher delete, removeLog clears them; both only act on vouchers whose
 * sourcetype is "c". Also provides cached period and replacement-account lookups and turns balance
 * rows into AmountInfo.
 */
package kd.fi.gl.voucher.carryover.utils;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.accountref.AccountVersionReplaceParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.gl.balancecarryover.BalanceCarryOverContext;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.cache.LocalCacheHelper;
import kd.fi.gl.finalprocess.info.AmountInfo;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.voucher.VoucherHintBuilder;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 余额结转工具
 */
public class BalanceCarryOverUtils {

    /**
     * Entity that holds one record per generated carry-over entry; CarryOverService reads it,
     * writes it and deletes from it.
     */
    private static final String RECORD_ENTITY = "gl_carryover_record";
    private static final String VOUCHER_ID = "voucherid";
    private static final String BALANCE_ID = "balanceid";
    private static final String ENTRY_ID = "voucherentryid";
    private static final Log logger = LogFactory.getLog(BalanceCarryOverUtils.class);
    /**
     * Operate-option variable holding the JSON list of contexts; when present, writeLog treats the
     * voucher as newly generated and inserts records.
     */
    public static final String CARRY_INFO = "carry_info";

    /**
     * Runs only when DebugTrace is on. Each context is written with its assist-difference message
     * and the parts are joined with "->"; if one context fails to serialise it is logged as
     * "describe error", so the rest still print.
     */
    public static void logContextsIfEnable(Collection<BalanceCarryOverContext> contexts) {
        if (DebugTrace.enable()) {
            logger.info(
                    contexts.stream().map(
                                    context -> {
                                        try {
                                            return String.format("context:%s;diffAssist:%s"
                                                    , SerializationUtils.toJsonString(context)
                                                    , SerializationUtils.toJsonString(context.getAssistDifferentMsg())
                                            );
                                        } catch (Exception e) {
                                            return "describe error";
                                        }
                                    }
                            )
                            .collect(Collectors.joining("->"))
            );
        }
    }

    /**
     * Reads the ending quantity, original amount and local amount of each balance id into an
     * AmountInfo with dc fixed to "1". Ids with no gl_balance row get no map entry.
     */
    public static Map<Long, AmountInfo> batchParseBalance2AmountInfo(Collection<Long> balances) {
        Map<Long, AmountInfo> result = new HashMap<>(64);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("BalanceCarryOverFormPlugin.genBalance2AmountInfoMap",
                "gl_balance",
                String.join(",", "id", "account", "assgrp", "currency", "measureunit", "endqty", "endfor", "endlocal"),
                new QFilter[]{new QFilter("id", "in", balances)}, ""
        )) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                result.put(
                        row.getLong("id"),
                        new AmountInfo.Builder()
                                .accountId(row.getLong("account"))
                                .assgrpId(row.getLong("assgrp"))
                                .currencyId(row.getLong("currency"))
                                .measureUnitId(row.getLong("measureunit"))
                                .qty(row.getBigDecimal("endqty"))
                                .oriAmount(row.getBigDecimal("endfor"))
                                .locAmount(row.getBigDecimal("endlocal"))
                                .dc("1")
                                .build()
                );
            }
        }
        return result;
    }

    /**
     * Returns empty when no record matches the contexts; otherwise it returns the prompt followed
     * by one line per voucher number, e.g. "凭证号：V1，分录行号：3,4". contexts must not be empty, because
     * queryExistedEntries reads its first element.
     */
    public static Optional<String> existLog(Collection<BalanceCarryOverContext> contexts) {
        Multimap<String, Integer> numberSeqsMap = CarryOverService.query(contexts);
        if (numberSeqsMap.isEmpty()) {
            return Optional.empty();
        }
        StringBuilder detailTip = new StringBuilder();
        numberSeqsMap.asMap().forEach((num, seqs) ->
                detailTip.append(String.format(ResManager.loadKDString("凭证号：%1$s，分录行号：%2$s", "BalanceCarryOverUtils_1", "fi-gl-common"),
                        num, seqs.stream().map(String::valueOf).collect(Collectors.joining(",")))
                ).append(System.lineSeparator())
        );
        return Optional.of(String.format("%s%s%s",
                ResManager.loadKDString("存在余额结转已生成凭证，请先删除对应的凭证或删除对应分录后重新提交，再生成该结转凭证。",
                        "BalanceCarryOverUtils_0", "fi-gl-common"), System.lineSeparator(), detailTip)
        );
    }

    /**
     * When CARRY_INFO is absent, the voucher is being saved again rather than generated, so update
     * only removes records of entries that no longer exist.
     */
    public static void writeLog(DynamicObject[] dataEntities, OperateOption option) {
        Arrays.stream(dataEntities)
                .filter(dyn -> "c".equals(dyn.getString("sourcetype")))
                .forEach(voucherDyn -> {
                    if (option.containsVariable(CARRY_INFO)) {
                        CarryOverService.save(voucherDyn, option.getVariableValue(CARRY_INFO));
                    } else {
                        CarryOverService.update(voucherDyn);
                    }
                });
    }

    /**
     * The empty check avoids running a delete with an empty IN filter when none of the vouchers is
     * a carry-over voucher.
     */
    public static void removeLog(DynamicObject[] dateEntities) {
        Set<Object> voucherIds = Arrays.stream(dateEntities)
                .filter(dyn -> "c".equals(dyn.getString("sourcetype")))
                .map(DataEntityBase::getPkValue)
                .collect(Collectors.toSet());
        if (!voucherIds.isEmpty()) {
            CarryOverService.delete(voucherIds);
        }
    }

    /**
     * Uses two cache levels: ThreadCache for the current thread, then a map from LocalCacheHelper,
     * and finally AccountRefUtils.getCurAccount for the period's account version. The same version
     * key is used at each level.
     */
    public static DynamicObject getReplaceAccount(Long orgId, Long masterId, Long periodId) {
        String key = AccountRefUtils.getVersonKey(orgId, masterId, periodId);
        return (DynamicObject) ThreadCache.get(key, () -> getReplaceAccountFromLocalCache(orgId, masterId, periodId));
    }

    private static DynamicObject getReplaceAccountFromLocalCache(Long orgId, Long masterId, Long periodId) {
        String key = AccountRefUtils.getVersonKey(orgId, masterId, periodId);
        Map<String, DynamicObject> accountReplaceMap = (Map<String, DynamicObject>)
                LocalCacheHelper.get(CacheKey.getCacheKey(CacheKeyPrefix.GL_ACCOUNT_REPLACE), Map.class);
        if (accountReplaceMap == null) {
            accountReplaceMap = new ConcurrentHashMap<>(16);
        }
        return accountReplaceMap.computeIfAbsent(key, ignore ->
                AccountRefUtils.getCurAccount(
                        new AccountVersionReplaceParam(orgId, masterId, 0L, 0L, null, getPeriodDyn(periodId), 0L, null, 0L))
        );
    }


    /**
     * Takes the end date from the period loaded through getPeriodDyn, so repeated calls on one
     * thread reuse the cached period.
     */
    public static Date getEndDate(Long periodId) {
        return getPeriodDyn(periodId).getDate("enddate");
    }

    public static DynamicObject getPeriodDyn(Long periodId) {
        // The ThreadCache key is the Long period id itself, while getReplaceAccount uses a String
        // version key, so the two entries do not collide.
        return (DynamicObject) ThreadCache.get(periodId, () -> BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period"));
    }

    /**
     * Data access for gl_carryover_record; it is reached only through the public methods of the
     * outer class.
     */
    private static class CarryOverService {

        public static void save(DynamicObject voucherDyn, String variableValue) {
            long voucherId = voucherDyn.getLong("id");
            // Entries are saved in chunks of 3000 per call. The context index comes from each
            // entry's seq and not from its position in the chunk, so chunking does not shift the
            // mapping.
            List<BalanceCarryOverContext> contexts = SerializationUtils.fromJsonStringToList(variableValue, BalanceCarryOverContext.class);
            Lists.partition(voucherDyn.getDynamicObjectCollection("entries"), 3000)
                    .forEach(dynList -> batchSave(voucherId, dynList, contexts));
        }

        /**
         * A carry-over voucher writes two entries per context, and only the odd seq of each pair
         * gets a record. The context is found at seq/2: seq 1 → 0, seq 3 → 1, seq 5 → 2. This
         * relies on seq starting at 1 and on contexts being in entry order.
         */
        private static void batchSave(long voucherId, List<DynamicObject> dynList, List<BalanceCarryOverContext> contexts) {
            List<DynamicObject> toSaveDyns = new ArrayList<>(dynList.size());
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(RECORD_ENTITY);
            for (DynamicObject entryDyn : dynList) {
                int seq = entryDyn.getInt("seq");
                if (seq % 2 == 0) {
                    continue;
                }
                DynamicObject instance = (DynamicObject) entityType.createInstance();
                BalanceCarryOverContext context = contexts.get(seq / 2);
                instance.set(VOUCHER_ID, voucherId);
                instance.set(ENTRY_ID, entryDyn.getPkValue());
                instance.set("org", context.getOrgId());
                instance.set("booktype", context.getBookTypeId());
                instance.set("account", context.getAccountMasterId());
                instance.set("assgrp", context.getAssgrpId());
                instance.set("currency", context.getCurrencyId());
                instance.set("measureunit", context.getMeasureunit());
                toSaveDyns.add(instance);
            }
            SaveServiceHelper.save(toSaveDyns.toArray(new DynamicObject[0]));
        }

        /**
         * Deletes this voucher's records whose entry id is no longer among its entries. A row the
         * user removed is then no longer reported by existLog.
         */
        public static void update(DynamicObject voucherDyn) {
            Object voucherId = voucherDyn.getPkValue();
            Set<Object> entryIds = voucherDyn.getDynamicObjectCollection("entries").stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
            QFBuilder qfBuilder = new QFBuilder(VOUCHER_ID, "=", voucherId)
                    .add(ENTRY_ID, "not in", entryIds);
            DeleteServiceHelper.delete(RECORD_ENTITY, qfBuilder.toArray());
        }

        public static void delete(Collection<Object> voucherIds) {
            DeleteServiceHelper.delete(RECORD_ENTITY, new QFilter[]{new QFilter(VOUCHER_ID, "in", voucherIds)});
        }

        /**
         * 查询已经生成的分录号，包含使用该日志的分录行号，以及该日志保存的分录行号+1
         *
         * @param contexts 结转上下文
         * @return 已经生成的分录集合
         */
        public static Multimap<String, Integer> query(Collection<BalanceCarryOverContext> contexts) {
            // billno、seq
            Multimap<String, Integer> result = HashMultimap.create();
            // First finds matching record rows in the fi database, then looks up their voucher
            // number and row in the voucher tables.
            List<VoucherEntry> existedVoucherEntrys = queryExistedEntries(contexts);
            if (existedVoucherEntrys.isEmpty()) {
                return result;
            }
            // Voucher ids feed the sharding hint; entry ids form the actual filter.
            Set<Long> voucherIds = (Set<Long>) CollectionUtils.collect(existedVoucherEntrys, entry -> ((VoucherEntry)entry).voucherId, new HashSet<>(4));
            Set<Long> entryIds = (Set<Long>) CollectionUtils.collect(existedVoucherEntrys, entry -> ((VoucherEntry)entry).voucherEntryId, new HashSet<>(4));

            // The hint limits the voucher query to the shards that hold these voucher ids.
            try (ShardingHintContext ignore = VoucherHintBuilder.buildPKHint(voucherIds)) {
                try (DataSet existedDataSet = VoucherQueryUtils.queryDataSet("billno, entries.seq",
                        QFilterBuilder.create("entries.id", "in", entryIds).toArray(new QFilter[]{}),
                        "billno, entries.seq asc", -1)) {
                    // For example, a record on row 5 reports rows 5 and 6; HashMultimap drops
                    // duplicates if rows overlap.
                    for (Row row : existedDataSet) {
                        // 当前分录行号
                        result.put(row.getString("billno"), row.getInteger("entries.seq"));
                        // 同时记录下一行行号
                        result.put(row.getString("billno"), row.getInteger("entries.seq") + 1);
                    }
                }
            }
            return result;
        }

        /**
         * The SQL narrows rows by org, book type and the accounts of all contexts. Org and book
         * type come from the first context only, so every context is expected to share them. The
         * DataSet filter then keeps only rows whose full six-column tuple equals one of the
         * contexts.
         */
        private static List<VoucherEntry> queryExistedEntries(Collection<BalanceCarryOverContext> contexts) {
            Set<Long> accountMasterIds = BDUtil.extractToSet(contexts, BalanceCarryOverContext::getAccountMasterId);
            BalanceCarryOverContext sampleContext = contexts.iterator().next();
            long orgId = sampleContext.getOrgId();
            long bookTypeId = sampleContext.getBookTypeId();

            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder
                    .append("SELECT forgid,fbooktypeid,faccountid,fassgrpid,fcurrencyid,fmeasureunitid,fvoucherid,fvoucherentryid  ")
                    .append("FROM T_GL_CARRYOVER_RECORD ")
                    .append("WHERE forgid = ? and fbooktypeid = ? ", orgId, bookTypeId)
                    .appendIn("AND faccountid ", accountMasterIds.toArray());

            List<VoucherEntry> result = new ArrayList<>(contexts.size() / 2);
            try (DataSet dataSet = DB.queryDataSet("BalanceCarryOverUtils.queryExistedEntries", DBRoute.of("fi"), sqlBuilder)
                    .filter("(forgid,fbooktypeid,faccountid,fassgrpid,fcurrencyid,fmeasureunitid) IN " + contexts.stream().collect(new BalanceCarryOverContextCollector()))

            ) {
                for (Row row : dataSet) {
                    result.add(new VoucherEntry(row.getLong("fvoucherid"), row.getLong("fvoucherentryid")));
                }
            }
            return result;
        }

        /**
         * Voucher id and entry id of one record row.
         */
        private static class VoucherEntry {
            private long voucherId;
            private long voucherEntryId;

            public VoucherEntry(long voucherId, long voucherEntryId) {
                this.voucherId = voucherId;
                this.voucherEntryId = voucherEntryId;
            }
        }
    }

    /**
     * Null-safe form of the same sourcetype "c" test used by writeLog and removeLog.
     */
    public static boolean isCarryOverVoucher(DynamicObject voucherDyn) {
        return voucherDyn != null && "c".equals(voucherDyn.getString("sourcetype"));
    }
}
