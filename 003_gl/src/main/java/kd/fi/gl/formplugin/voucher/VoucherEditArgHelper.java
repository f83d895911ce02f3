/*
 * Reads voucher edit settings (gl_voucherargs) and field auto-fill settings (gl_fieldautofill) per
 * organisation and user, and offers single-setting helpers built on them. Voucher-args lookups go
 * through a thread cache keyed by org and user. The first lookup queries the database, and if no
 * record exists it builds an unsaved one with org, user and the combo defaults; that object is
 * cached too. Every single-setting helper resolves through getArgSettingDyn with the cache on.
 * Auto-fill settings are queried each time and never cached.
 */
package kd.fi.gl.formplugin.voucher;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.cache.ThreadCacheKey;
import kd.fi.gl.constant.FieldAutoFill;
import kd.fi.gl.constant.Voucher;
import kd.fi.gl.constant.VoucherArgs;
import kd.fi.gl.enums.voucher.VoucherExpireDateOption;
import kd.fi.gl.util.ContextUtil;

/**
 *
 * 凭证编辑界面参数帮助类
 *
 */
public class VoucherEditArgHelper {

    private VoucherEditArgHelper() {
    }

    /**
     * 获取凭证编辑参数设置单据数据包
     *
     * @param voucherDyn 凭证单据包
     *
     * @return 凭证编辑参数设置单据数据包
     */
    public static DynamicObject getArgSettingDyn(DynamicObject voucherDyn) {
        // Uses the voucher's org and the context user, not the voucher's creator.
        long orgId = voucherDyn.getLong(Voucher.id_("org"));
        return getArgSettingDyn(orgId, ContextUtil.getUserId());
    }

    /**
     * 获取凭证编辑参数设置单据数据包
     *
     * @param orgId 组织id
     * @param userId 用户id
     *
     * @return 凭证编辑参数设置单据数据包
     */
    public static DynamicObject getArgSettingDyn(long orgId, long userId) {
        return getArgSettingDyn(orgId, userId, true);
    }

    /**
     * 获取凭证编辑参数设置单据数据包
     *
     * @param orgId 组织id
     * @param userId 用户id
     * @param useCache 是否使用线程缓存，走缓存方式效率高，不过当在线程中已经查询过参数单据，
     *                 但是之后在其他地方修改了（虽然不建议），则不能读取到新增的参数，致无用
     *
     * @return 凭证编辑参数设置单据数据包
     */
    public static DynamicObject getArgSettingDyn(long orgId, long userId, boolean useCache) {
        DynamicObject voucherArgs;
        // The assignment inside the condition lets a cache hit return at once. With useCache false
        // the query always runs, and its result still overwrites the cache entry below.
        if (useCache && (voucherArgs = ThreadCache.get(ThreadCacheKey.getVoucherArgSettingKey(orgId, userId)))
                != null) {
            return voucherArgs;
        }

        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter userFilter = new QFilter("user", "=", userId);
        // Only these fields are selected, so other properties of the returned object are not
        // loaded from the database.
        String selectFields = VoucherArgs.buildFields("org", "user", "isusesystime",
                "isautobalance", "qtypricerecalrule", "oriraterecalrule",
                "autosave", "ratebybizdate", "updaterate", "expiredate", "isautomovedown");
        voucherArgs = BusinessDataServiceHelper.loadSingle("gl_voucherargs",
                selectFields, new QFilter[] {orgFilter, userFilter});
        // No saved record means the user keeps the defaults. The new object is only returned and
        // cached, never saved here.
        if (voucherArgs == null) {
            voucherArgs = BusinessDataServiceHelper.newDynamicObject("gl_voucherargs");
            voucherArgs.set("org", orgId);
            voucherArgs.set("user", userId);

            // 未配置设置数据，表示保持默认项，需要取默认项的值
            DataEntityPropertyCollection properties = voucherArgs.getDataEntityType().getProperties();
            for (IDataEntityProperty prop : properties) {
                String propName = prop.getName();
                // Only these three fields get their metadata default values copied in. Other
                // fields, such as the boolean flags, keep whatever newDynamicObject gives them.
                if ("qtypricerecalrule".equals(propName)
                        || "oriraterecalrule".equals(propName)
                        || "expiredate".equals(propName)) {
                    // The cast expects these three properties to be ComboProp in the entity
                    // metadata.
                    Object defValue = ((ComboProp) prop).getDefValue();
                    voucherArgs.set(propName, defValue);
                }
            }
        }
        // Cached whether loaded, newly built or reloaded with useCache false. Later cached reads
        // in the same thread return this very object, including any in-memory changes a caller
        // makes to it.
        ThreadCache.put(ThreadCacheKey.getVoucherArgSettingKey(orgId, userId), voucherArgs);
        return voucherArgs;
    }

    /**
     * 获取字段自动带出设置
     *
     * @param voucherEditModel 凭证编辑界面模型
     *
     * @return 字段自动带出设置数据包
     */
    public static DynamicObject getAutoFillSetting(IDataModel voucherEditModel) {
        // The cast expects the model's org value to be a long id; the user again comes from the
        // context.
        long orgId = (long) voucherEditModel.getValue(Voucher.id_("org"));
        return getAutoFillSetting(orgId, ContextUtil.getUserId());
    }

    /**
     * 获取字段自动带出设置
     *
     * @param orgId 组织id
     * @param userId 用户id
     *
     * @return 字段自动带出设置数据包
     */
    public static DynamicObject getAutoFillSetting(long orgId, long userId) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter userFilter = new QFilter("user", "=", userId);
        String selectFields = FieldAutoFill.buildFields("org", "user", "desc",
                "account", "assgrp", "measureunit", "quantity",
                "price", "expiredate", "businessnum", "currency",
                "oriamount", "localrate", "comassist1", "comassist2");
        // Same lookup as the voucher args but with no thread cache and no default filling. A
        // missing record yields a new unsaved object with only org and user set.
        DynamicObject autoFill = BusinessDataServiceHelper.loadSingle("gl_fieldautofill",
                selectFields, new QFilter[] {orgFilter, userFilter});
        if (autoFill == null) {
            autoFill = BusinessDataServiceHelper.newDynamicObject("gl_fieldautofill");
            autoFill.set("org", orgId);
            autoFill.set("user", userId);
        }
        return autoFill;
    }

    // ===========================================================
    // 独立的根据单据包或者数据模型判断不同参数的方法，内部调用上面的参数取值方法
    // ===========================================================

    /**
     * 获取业务日期是否控制汇率
     *
     * @param orgId 组织id
     * @param creatorId 创建者
     *
     * @return true-业务日期控制汇率
     */
    public static boolean isBizDateCtrlRate(long orgId, long creatorId) {
        // Passes creatorId as the user key, so the setting is read from the creator's record
        // rather than the current user's.
        DynamicObject argSettingDyn = getArgSettingDyn(orgId, creatorId);
        return argSettingDyn.getBoolean("ratebybizdate");
    }

    /**
     * 获取业务日期是否控制汇率
     *
     * @param voucherEditModel 凭证编辑界面模型
     *
     * @return true-业务日期控制汇率
     */
    public static boolean isBizDateCtrlRate(IDataModel voucherEditModel) {
        // Takes the org from the voucher entity and the user from the context.
        return getArgSettingDyn(voucherEditModel.getDataEntity()).getBoolean("ratebybizdate");
    }

    /**
     * 判断是否启用更新汇率
     *
     * @param voucherDyn 凭证模型
     *
     * @return true-启用
     */
    public static boolean enableUpdateRate(DynamicObject voucherDyn) {
        return getArgSettingDyn(voucherDyn).getBoolean("updaterate");
    }

    /**
     * 获取失效日期配置的选项
     *
     * @param voucherDyn 凭证数据包
     *
     * @return 失效日期配置的选项
     */
    public static VoucherExpireDateOption getExpireDateOption(DynamicObject voucherDyn) {
        return getExpireDateOption(voucherDyn.getLong("org.id"));
    }

    /**
     * 获取失效日期配置的选项
     *
     * @param orgId 组织id
     *
     * @return 失效日期配置的选项
     */
    public static VoucherExpireDateOption getExpireDateOption(long orgId) {
        // The user is always the context user here.
        DynamicObject argSettingDyn = getArgSettingDyn(orgId, ContextUtil.getUserId());
        String optionValue = argSettingDyn.getString("expiredate");
        // The stored combo value, or its metadata default when no record exists, is mapped to the
        // enum by fromValue.
        return VoucherExpireDateOption.fromValue(optionValue);
    }
}
