/*
 * Holds per-operation state for batch voucher validation: a VoucherOption parsed once from the
 * operate option, and lazy caches keyed by org id or by assist value. Each Cache calls its loader
 * only the first time a key is seen and keeps the result for the life of the context, so many
 * vouchers of one org read each system parameter once.
 */
package kd.fi.gl.voucher.validate;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.util.SystemParamHelper;
import kd.fi.gl.validate.bigdata.Context;

/**
 * 凭证批量校验上下文：操作选项，以及按组织的参数、核算维度值名称等缓存
 */
public class VoucherContext extends Context {

    /**
     * A value loaded on first use of its key and kept for the rest of the validation.
     */
    public static class Cache<K, V> {
        /**
         * Backed by a plain HashMap, so one cache belongs to one thread. computeIfAbsent stores
         * nothing when the loader returns null, so such a key is loaded again on every get.
         */
        private final Map<K, V> values = new HashMap<>(8);
        private final Function<K, V> loader;

        public Cache(Function<K, V> loader) {
            this.loader = loader;
        }

        public V get(K key) {
            return values.computeIfAbsent(key, loader);
        }
    }

    private final VoucherOption voucherOption;

    // 核算维度值名称，键为 "值来源,id"
    private final Cache<String, String> assistValueNameCache = new Cache<>(key -> {
        // The key must be the entity name, one comma, then a numeric id. For example, "src,42"
        // queries the name of id 42 in entity src; a key with no comma or with a non-numeric id
        // throws.
        String[] sourceAndId = key.split(",");
        DynamicObject value = QueryServiceHelper.queryOne(sourceAndId[0], "name", new QFilter("id", "=", Long.valueOf(sourceAndId[1])).toArray());
        // When no record is found, the id text itself is returned as the name.
        return value == null ? sourceAndId[1] : value.getString("name");
    });

    // 凭证保存时是否自动勾稽来源单据
    private final Cache<Long, Boolean> autoCheckConfigCache = new Cache<>(orgId -> SystemParamHelper.getBooleanParam("autocheck", orgId, false));

    // 现金流量指定校验：1 校验主表，2 主表及附表，其他不校验
    private final Cache<Long, String> cashFlowValidateConfigCache = new Cache<>(orgId -> {
        Object value = SystemParamHelper.getObjectParam("cfvalidate", orgId);
        // An unset parameter maps to "0", which the field comment treats as no check.
        return value == null ? "0" : value.toString();
    });

    // 不校验数量*单价=金额
    private final Cache<Long, Boolean> ignoreQPAConsistencyCheckConfigCache = new Cache<>(
            orgId -> SystemParamHelper.getBooleanParam("ignoreqpaconsistent", orgId, false));

    public VoucherContext(OperateOption option) {
        super(option);
        this.voucherOption = new VoucherOption(option);
    }

    public VoucherOption getVoucherOption() {
        return voucherOption;
    }

    public Cache<String, String> getAssistValueNameCache() {
        return assistValueNameCache;
    }

    public Cache<Long, Boolean> getAutoCheckConfigCache() {
        return autoCheckConfigCache;
    }

    public Cache<Long, String> getCashFlowValidateConfigCache() {
        return cashFlowValidateConfigCache;
    }

    public Cache<Long, Boolean> getIgnoreQPAConsistencyCheckConfigCache() {
        return ignoreQPAConsistencyCheckConfigCache;
    }
}
