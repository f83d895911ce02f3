/*
 * Sends vouchers to the book-synchronization operation in real time, but only those whose
 * accounting organization has an enabled on-time rule for the given trigger timing. doSynchronize
 * groups vouchers by organization and checks each organization through a local cache that falls
 * back to a database existence query. It then runs the operation once on the primary keys that
 * pass. Empty input, a null timing, or no qualifying organization returns an empty OperationResult
 * without calling the operation.
 */
package kd.fi.gl.synbook;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.cache.LocalCacheHelper;
import kd.fi.gl.enums.synbook.TriggerTiming;
import kd.fi.gl.model.schema.synvoucher.SynVoucherSchema;

public class VoucherRealTimeSynchronizer {

    /**
     * Operation key executed on the gl_voucher entity for the vouchers that qualify.
     */
    private static final String OPERATION_SYNBOOK = "syncbookvoucher";

    /**
     * Returns the result of the single synchronization call, or an empty result when nothing is
     * sent. Example: vouchers from orgs 1, 1 and 2, where only org 1 has an on-time rule, send the
     * two org-1 primary keys in one call.
     */
    public static OperationResult doSynchronize(DynamicObject[] vouchers, TriggerTiming triggerTiming) {
        if (ArrayUtils.isEmpty(vouchers) || triggerTiming == null) {
            return new OperationResult();
        }
        // The property is read from the first voucher's type only, so all vouchers are expected to
        // share that type; getValueFast then supplies each voucher's org value as the grouping
        // key.
        DynamicProperty orgProp = vouchers[0].getDynamicObjectType().getProperty("org_id");
        // 以核算组织为维度分组
        Object[] toSyncVoucherPks = Arrays.stream(vouchers).collect(Collectors.groupingBy(orgProp::getValueFast)).entrySet().stream()
                .filter(e-> existsRealTimeRule((Long) e.getKey(), triggerTiming))
                .flatMap(e->e.getValue().stream()).map(DataEntityBase::getPkValue).toArray();
        if (toSyncVoucherPks.length > 0) {
            OperateOption opt = OperateOption.create();
            // Sets the real-time option variable, named by the synchronized-voucher schema, with
            // an empty value on the options passed to the operation.
            opt.setVariableValue(SynVoucherSchema.INSTANCE.Option_RealTime.toTypeName(),"");
            // Asks the operation to skip its validation through the ignoreValidation variable.
            opt.setVariableValue("ignoreValidation", "true");
            // 仅同步所属组织存在实时同步规则的凭证
            return OperationServiceHelper.executeOperate(OPERATION_SYNBOOK, "gl_voucher", toSyncVoucherPks, opt);
        }
        return new OperationResult();
    }

    /**
     * Answers per organization and timing from the local cache. The key combines the
     * REAL_TIME_SYNCHRONIZE prefix, the timing and the org id, so a miss runs the database query
     * and later calls for the same pair reuse the cached Boolean.
     */
    private static boolean existsRealTimeRule(long orgId, TriggerTiming timing) {
        return LocalCacheHelper.getIfAbsent(CacheKey.getCacheKey(CacheKeyPrefix.REAL_TIME_SYNCHRONIZE, timing, orgId), Boolean.class,
                ()-> existsRealTimeRuleFromDB(orgId, timing));
    }

    /**
     * True when any gl_voucher_rulecondition record is executed on time, is enabled, has this
     * timing's value as its trigger, and is visible to the organization under that entity's
     * base-data filter.
     */
    private static Boolean existsRealTimeRuleFromDB(long orgId, TriggerTiming timing) {
        QFilterBuilder qFilterBuilder = QFilterBuilder.create("exeway", "=", "ontime")
                .addEqual("enable", Boolean.TRUE)
                .addEqual("strikeopre", timing.getValue())
                .add(BaseDataServiceHelper.getBaseDataFilter("gl_voucher_rulecondition", orgId));
        return QueryServiceHelper.exists("gl_voucher_rulecondition", qFilterBuilder.toArray(new QFilter[0]));
    }
}
