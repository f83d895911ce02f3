/*
 * Looks for voucher entries that have no matching voucher header, one organisation and current
 * period at a time. Account books flagged isbizunit are loaded from cache, and their org ids are
 * grouped to the set of current period ids. Each org/period pair runs CHECK_SQL under a sharding
 * hint on t_gl_voucher. The first pair with an orphan entry saves a failure and ends the check
 * with false. The agilepre and pretest tenants skip the check.
 */
package kd.fi.gl.checktools;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.ai.FIDataCheckTask;
import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.xdb.QueryTimeout;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.gl.util.QFBuilder;

/**
 * 凭证分录检查(按账簿组织期间检查有无缺少的凭证头)<br>
 * at t_gl_voucherentry ve left join t_gl_voucher v on ve.fid = v.fid<br>
 * where ve.forgid=? and ve.fperiodid=? and v.fid is null
 *
 */
public class VoucherEntryNoHeadCheckTask implements FIDataCheckTask {
    /**
     * The left join leaves v.fid null only for entries whose fid has no voucher row, and top 1
     * stops at the first such row.
     */
    private static final String CHECK_SQL = "select top 1 ve.fid from t_gl_voucherentry ve left join t_gl_voucher v on v.fid = ve.fid where ve.forgid = ? and ve.fperiodid = ? and v.fid is null";
    private static final String ORG_ID = "org.id";
    private static final String CURPERIOD_ID = "curperiod.id";
    private static final String T_GL_VOUCHER = "t_gl_voucher";
    private static final String FORGID = "forgid";
    private static final String FPERIODID = "fperiodid";

    @Override
    public boolean execute() {
        if (FIDataCheckUtil.isStop()) {
            return false;
        }
        // agilepre,pretest租户跳过此项检查
        String tenantId = RequestContext.get().getTenantId();
        if (tenantId.equals("agilepre") || tenantId.equals("pretest")) {
            return true;
        }

        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("isbizunit", "=", true);
        Collection<DynamicObject> books = BusinessDataServiceHelper
                .loadFromCache("gl_accountbook", String.join(",", ORG_ID, CURPERIOD_ID), qfBuilder.toArray()).values();
        // Books of one org that share a current period collapse to one period id. For example,
        // books of org 100 at periods 5, 5 and 6 yield 100 -> {5, 6}, which means two queries.
        Map<Long, Set<Long>> orgIdPeriodIdMap = books.stream().collect(
                Collectors.groupingBy(x -> x.getLong(ORG_ID), Collectors.mapping(x -> x.getLong(CURPERIOD_ID), Collectors.toSet())));

        Set<Map.Entry<Long, Set<Long>>> entries = orgIdPeriodIdMap.entrySet();

        // The 60-second timeout stays open across all queries in the loop. Try-with-resources
        // closes it on exit, including the early return.
        try (QueryTimeout q = DB.timeout(60)) {
            for (Map.Entry<Long, Set<Long>> entry : entries) {
                Set<Long> periodSet = entry.getValue();
                for (Long periodId : periodSet) {
                    Long orgId = entry.getKey();
                    HintCondition hintCondition1 = new HintCondition(FORGID, FilterType.eq, orgId);
                    HintCondition hintCondition2 = new HintCondition(FPERIODID, FilterType.eq, periodId);
                    // The hint carries the org and period values for t_gl_voucher, and it is
                    // closed after each pair's query.
                    try (ShardingHintContext c = ShardingHintContext.createAndSet(T_GL_VOUCHER, hintCondition1,
                            hintCondition2);) {
                        boolean checkResult = DB.query(DBRoute.of("fi"), CHECK_SQL, new Object[] {orgId, periodId},
                                rs -> !rs.next());
                        if (!checkResult) {
                            FIDataCheckUtil.saveResult("VoucherEntryNoHeadCheck", "gl", false,
                                    ResManager.loadKDString("存在凭证分录缺少凭证头。", "VoucherEntryNoHeadCheckTask_0", "fi-gl-common", new Object[0]),
                                    this.getClass().getName());
                            // Only one failure is saved, however many pairs have orphan entries,
                            // because the check stops at the first failing pair.
                            return false;
                        }
                    }
                }
            }
            return true;
        }
    }

}
