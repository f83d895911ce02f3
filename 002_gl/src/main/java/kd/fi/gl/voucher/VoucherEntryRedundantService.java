/*
 * Keeps the redundant organization and period columns of voucher entries (eorg/eperiod, stored as
 * forgid/fperiodid) in line with the voucher header. Both update methods first ask isMetaSupport,
 * which caches whether the gl_voucher entries entity declares both fields. If either field is
 * missing, both methods do nothing. One method writes the header's org and period ids onto the
 * in-memory entry objects. The other updates every t_gl_voucherentry row of each voucher by
 * voucher id. filterPartlyLoadVouchers finds vouchers whose loaded entries, counted from the PK
 * snapshot, are fewer than the entry rows in the database.
 */
package kd.fi.gl.voucher;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.ext.fi.ai.dap.cache.CacheKeyPrefix;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheHelper;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheKey;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;

public class VoucherEntryRedundantService {

    private static final Log LOG = LogFactory.getLog(VoucherEntryRedundantService.class);
    private static final String ENTRY_ORG = "eorg";
    private static final String ENTRY_PERIOD = "eperiod";

    private static boolean isMetaSupport() {
        // The result is stored in the local cache under the account-book-version prefix, so the
        // metadata is read only on a cache miss.
        LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.ACCOUNT_BOOK_VERSION, VoucherEntryRedundantService.class.getName(), "isMetaSupport");
        Boolean result = LocalCacheHelper.get(cacheKey, Boolean.class);
        if (result == null) {
            DataEntityPropertyCollection voucherEntryProps = ((EntityType) EntityMetadataCache.getDataEntityType("gl_voucher").getAllEntities().get("entries")).getProperties();
            // Both fields must exist; a metadata model with only one of them disables all
            // redundant-field updates.
            result = voucherEntryProps.containsKey(ENTRY_ORG) && voucherEntryProps.containsKey(ENTRY_PERIOD);
            LocalCacheHelper.put(cacheKey, result);
        }
        return result;
    }

    /**
     * 将凭证的组织、期间写入内存中分录的冗余字段
     * @param dataEntities
     */
    public static void updateVoucherRedundantInfoOnDynamicObj(DynamicObject[] dataEntities) {
        if (!isMetaSupport()) {
            return;
        }
        if (null == dataEntities || dataEntities.length == 0) {
            return;
        }
        long tick = System.currentTimeMillis();
        for (DynamicObject entity : dataEntities) {
            // Vouchers loaded without the entries property are left untouched.
            if (entity.getDynamicObjectType().getProperties().containsKey("entries")) {
                long orgId = entity.getLong("org.id");
                long periodId = entity.getLong("period.id");
                DynamicObjectCollection entries = entity.getDynamicObjectCollection("entries");
                if (!entries.isEmpty()) {
                    //凭证分录可能没有冗余字段
                    entries.stream().filter(x -> x.getDynamicObjectType().getProperties().containsKey(ENTRY_ORG)).forEach(x -> x.set(ENTRY_ORG, orgId));
                    entries.stream().filter(x -> x.getDynamicObjectType().getProperties().containsKey(ENTRY_PERIOD)).forEach(x -> x.set(ENTRY_PERIOD, periodId));
                }
            }
        }
        // Logs the elapsed milliseconds of the in-memory pass.
        LOG.info("updateVoucherRedundantInfo before cost:" + (System.currentTimeMillis() - tick));
    }

    /**
     * Public and volatile, so other code can replace the test at runtime. The default returns true
     * when a business-changed property is named period_id.
     */
    public static volatile Predicate<DynamicObject> isChangedPeriod = x -> {
        Iterable<IDataEntityProperty> changedProperties = x.getDataEntityState().getBizChangedProperties();
        for (IDataEntityProperty ep : changedProperties)
            if (ep.getName().equals("period_id"))
                return true;
        return false;
    };

    /**
     * 过滤出分录加载不完全的凭证。
     * @param dataEntities
     * @return 已加载分录数少于数据库分录数的凭证
     */
    public static Set<DynamicObject> filterPartlyLoadVouchers(List<DynamicObject> dataEntities) {
        // Null or empty input returns the shared empty set, and no query runs.
        if (CollectionUtils.isEmpty(dataEntities)) {
            return Collections.EMPTY_SET;
        }

        SqlBuilder sql = new SqlBuilder();
        List<Object> voucherIdList = dataEntities.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
        // One row per voucher id in the IN list, with that voucher's entry count in cnt.
        sql.appendIn("select fid, count(1) as cnt from t_gl_voucherentry where fid ", voucherIdList);
        sql.append(" group by fid ");

        // The sharding hint routes the query by the voucher ids. The try-with-resources releases
        // the hint once filtering has finished.
        try (ShardingHintContext ignored = ShardingHintContext.createAndSet("t_gl_voucher", new HintCondition("fid", FilterType.in_range, voucherIdList))) {
            Map<Long, Integer> entrySizeMap = DB.query(DBRoute.of("fi"), sql, rs -> {
                Map<Long, Integer> result = new HashMap<>(10);
                while (rs.next()) {
                    result.put(rs.getLong("fid"), rs.getInt("cnt"));
                }
                return result;
            });
            // 用数据库中各凭证的分录数与已加载的分录数比较
            Set<DynamicObject> partLoadAndPeriodChangedVids = dataEntities.stream().filter(x -> {
                // A voucher without a PK snapshot is treated as fully loaded and left out of the
                // result.
                if (null == x.getDynamicObjectType().getPkSnapshot(x)) {
                    LOG.info("voucher_partly_load_with_period_change snapshot is null, skip.");
                    return false;
                }
                long vid = x.getLong("id");
                int dbEntrySize = entrySizeMap.get(vid);
                int loadedEntrySize = countLoadEntrySize(x, x.getDynamicObjectType());
                // For example, 10 entry rows in the database and 3 loaded gives 3 < 10, so the
                // voucher is included; equal counts exclude it.
                return loadedEntrySize < dbEntrySize;
            }).collect(Collectors.toSet());
            return partLoadAndPeriodChangedVids;
        }
    }

    private static int countLoadEntrySize(final DynamicObject v, final DynamicObjectType type) {
        List<PkSnapshot> pkSnapshots = type.getPkSnapshot(v).Snapshots;
        Set<Object> oids = new HashSet<>(1);
        // For each snapshot whose table name matches t_gl_voucherentry (ignoring case), this loop
        // adds the Oids of the snapshot at list position 1. The set makes repeated ids count once.
        for (PkSnapshot snapshot : pkSnapshots) {
            if (snapshot.TableName.equalsIgnoreCase("t_gl_voucherentry")) {
                if (type.getPkSnapshot(v).Snapshots.get(1).Oids != null) {
                    oids.addAll(Arrays.asList(type.getPkSnapshot(v).Snapshots.get(1).Oids));
                }
            }
        }
        return oids.size();
    }

    /**
     * 将凭证的组织、期间批量更新到数据库中分录的冗余字段
     * @param dataEntities
     */
    public static void checkAndUpdateVoucherRedundantInfo(DynamicObject[] dataEntities) {
        if (!isMetaSupport()) {
            return;
        }
        if (null == dataEntities || dataEntities.length == 0) {
            return;
        }
        long tick = System.currentTimeMillis();
        // Builds one update per voucher from its id, org.id and period.id; the voucher objects
        // themselves are not modified.
        batchUpdateEntry(Arrays.stream(dataEntities).map(x -> new VoucherUpdateParam(x.getLong("id"), x.getLong("org.id"), x.getLong("period.id"))).collect(Collectors.toList()));
        LOG.info("updateVoucherRedundantInfo afterTransaction size: " + dataEntities.length + ", cost:" + (System.currentTimeMillis() - tick));
    }

    private static void batchUpdateEntry(List<VoucherUpdateParam> params) {
        if (!CollectionUtils.isEmpty(params)) {
            // Runs on the gl route with one batch row per voucher. Each row rewrites every entry
            // row carrying that fid.
            DB.executeBatch(DBRoute.of("gl"),
                    "update t_gl_voucherentry set forgid = ? , fperiodid = ? where fid = ? ",
                    params.stream().map(x -> x.build()).collect(Collectors.toList()));
            // Empties the list passed in once the batch has run.
            params.clear();
        }
    }

    private static class VoucherUpdateParam {
        private long voucherId;
        private long orgId;
        private long periodId;

        public VoucherUpdateParam(long voucherId, long orgId, long periodId) {
            this.voucherId = voucherId;
            this.orgId = orgId;
            this.periodId = periodId;
        }

        public Object[] build() {
            // The order must match the placeholders: forgid, fperiodid, then fid.
            return new Object[]{orgId, periodId, voucherId};
        }

        public long getVoucherId() {
            return voucherId;
        }
    }

    /**
     * Returns true when no entry of the voucher has an org or period id different from the given
     * ones. The second filter ORs the two mismatch conditions.
     */
    private static boolean isCheckEntryConsistent(long voucherId, long orgId, long periodId) {
        return !QueryServiceHelper.exists("gl_voucher", new QFilter[]{
                new QFilter("id", "=", voucherId),
                new QFilter("entries.eorg.id", "!=", orgId).or(new QFilter("entries.eperiod.id", "!=", periodId))
        });
    }
}
