/*
 * Builds distributed-database sharding hints for the voucher table t_gl_voucher, either from
 * voucher ids or from organisation and period id sets. Each method passes in_range conditions to
 * ShardingHintContext.createAndSet and returns that context.
 */
package kd.fi.gl.util.voucher;

import java.util.Collection;

import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;

/**
 * 实体hint构造器
 *
 */
public class VoucherHintBuilder {

    /**
     * 构造主键hint
     * @param voucherIds 凭证id
     * @return 分布式数据库hint
     */
    public static ShardingHintContext buildPKHint(Collection<Long> voucherIds) {
        return ShardingHintContext.createAndSet("t_gl_voucher", new HintCondition[]{
                new HintCondition("fid", FilterType.in_range, voucherIds)
        });
    }

    /**
     * 构造核算组织-期间hint
     * @param orgIds 核算组织id集合
     * @param periodIds 期间id集合
     * @return 分布式数据库hint
     */
    public static ShardingHintContext buildOrgPeriodHint(Collection<Long> orgIds, Collection<Long> periodIds) {
        // Both conditions go into one hint array on the same table, keyed by the forgid and
        // fperiodid columns.
        return ShardingHintContext.createAndSet("t_gl_voucher", new HintCondition[]{
                new HintCondition("forgid", FilterType.in_range, orgIds),
                new HintCondition("fperiodid", FilterType.in_range, periodIds)
        });
    }
}
