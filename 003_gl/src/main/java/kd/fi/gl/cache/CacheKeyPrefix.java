/*
 * Lists the prefixes that start local cache keys built by CacheKey.getCacheKey, one constant per
 * kind of cached data, such as account use by org, open periods, voucher numbers or system
 * parameters.
 */
package kd.fi.gl.cache;

/**
 * getCacheKey uses name(), not the ordinal, so reordering constants leaves keys unchanged.
 * Renaming a constant changes every key built from it, and entries stored under the old name are
 * no longer found.
 */
public enum CacheKeyPrefix {
    /**
     * 科目是否使用组织的本地缓存
     */
    GL_ACCOUNT_ORGUSE,
    /**
     * 科目是否使用辅助项数量
     */
    GL_ACCOUNT_BASEDATAFILED,
    /**
     * 序时账查询页面侧：辅助项是否需要替换本地缓存
     */
    GL_ASSGRP_REPLACE,
    /**
     *  关联版本序时账ID切换 替换本地缓存 前缀
     */
    GL_ASSGRP_ID_REPLACE,
    /**
     * 序时账查询页面侧：科目是否需要替换本地缓存
     */
    GL_ACCOUNT_REPLACE,
    /**
     * 凭证录入页面侧：科目是否需要替换本地缓存
     */
    GL_ACCOUNT_REPLACE_VOUCHER_EDIT,
    /**
     * 序时账查询页面侧：辅助项是否需要替换本地缓存：缓存数据能否提前，如果可以则用户也可以：
     */
    GL_ASSGRP_DISABLE,
    /**
     * 核算期间：开放的核算期间
     */
    GL_OPENPERIOD,
    /**
     * 凭证编号
     */
    GL_VOU,
    /**
     * 现金流量附表借贷方向
     */
    GL_CashFlowPS,
    /**
     * 自由辅助项数据（原辅助资料数据）
     */
    ASSGRP_ID_V,

    /**
     * 自由辅助项字段属性缓存
     */
    ASSGRP_FLEXFIELD_PROPERTY,
    /**
     * 参数表缓存
     */
    SYS_PARAM,
    /**
     * 科目信息缓存
     */
    ACCOUNT_INFO,
    /**
     * 现金流量主项信息
     */
    CFMAINITEM_INFO,
    /**
     * 组织科目fid_namebook
     */
    ORG_ACCOUNT_TREE,
    /**
     * 凭证类型编号/凭证编号控制方式缓存
     */
    VOUCHER_TYPE_CONTROL,
    /**
     * 账簿的主账簿或分账簿版本信息
     */
    ACCOUNT_BOOK_VERSION,

    /**
     * 组织科目父fid,namebook
     */
    GL_VOUCHER_ACCOUNT_ORGUSE,

    /**
     * 冲销界面参数信息
     */
    REVERSE_INFO,

    /**
     * 冲销机制单据表单标识
     */
    REVERSEVOU_DYN,
    /**
     * 科目转换自定义扩展点映射关系缓存
     */
    IENTITY_RELATION_VALUE_MAPPER,

    /**
     * 科目浮动辅助核算项缓存
     */
    ACCT_FLOAT_ASSSIST_VALUE,

    /**
     * 凭证变动实时刷新的数据
     */
    REAL_TIME_SYNCHRONIZE

}
