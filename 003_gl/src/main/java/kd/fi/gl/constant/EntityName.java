/*
 * Holds string identifiers of ledger, report and base-data entities, and one set of entity names
 * that isDetailEntity checks. Several values are shared with other constant classes, so changing
 * one here can silently break a match elsewhere.
 */
package kd.fi.gl.constant;

import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Only static members; the string values are what callers pass around, not the field names.
 */
public final class EntityName {

    // 余额
    public static final String GL_BALANCE = "gl_balance";

    /**
     * Same text as InitBalance.ENTITY; FieldConfig maps it to the field pair "org" and "booktype".
     */
    public static final String GL_INITBALANCE = "gl_initbalance";

    // 结束初始化
    public static final String CLOSE_INIT = "gl_endinit";

    // 应收管理- 坏账准备方案
    public static final String BILL_ACCRISKSET = "gl_bill_accriskset";

    // 余额表、科目余额表反查明细账的中间临时表
    public static final String BALANCE_LOG = "gl_balance_log";

    // 现金流量查询反查明细账的中间临时表
    public static final String CASHFLOW_LOG = "gl_cashflow_log";

    /**
     * Entity name of cash flow items, the lookup target of the cash flow "cfitem" field.
     */
    public static final String CASHFLOWITEM = "gl_cashflowitem";

    /**
     * Entity name for voucher types.
     */
    public static final String VOUCHERTYPE = "gl_vouchertype";

    /**
     * 科目余额表
     */
    public static final String ACCURENT = "gl_acccurrent";

    /**
     * Initial counterpart of ACCURENT, distinguished only by the "init" in its value.
     */
    public static final String ACCURENT_INIT = "gl_initacccurrent";
    /**
     * 内部往来初始化状态表
     */
    public static final String RECIPROTAL_INIT_STATE = "gl_reci_init_state";

    /**
     * 内部往来生成方案
     */
    public static final String RECIPROCAL_SCHEME = "gl_reciprocal_scheme";

    /**
     * 内部往来日志表
     */
    public static final String RECIPROCAL_LOG = "gl_reciprocal_log";

    /**
     * 多栏帐期初数据
     */
    public static final String MultColAccount_Scheme = "gl_multcol_scheme";

    /**
     * 关账情况表
     */
    public static final String GL_CLOSE_STATE = "gl_closestate";
    /**
     * 核算类型
     */
    public static final String BD_ASSTACTTYPE = "bd_asstacttype";
    /**
     * 字段自动填充
     */
    public static final String GL_FIELD_AUTO_FILL = "gl_fieldautofill";
    /**
     * 凭证分户账
     */
    public static final String GL_VOUCHER_ARGS = "gl_voucherargs";
    /**
     * 账簿
     */
    public static final String GL_ACCOUNTBOOK = "gl_accountbook";
    /**
     * 凭证附件关联
     */
    public static final String GL_VOUCHERRELATION = "gl_voucherrelation";
    //凭证
    public static final String GL_VOUCHER = "gl_voucher";
    // 自动转账凭证
    public static final String GL_AUTOTRANS = "gl_autotrans";
    // 摊销
    public static final String GL_VOUCHERAMORT = "gl_voucheramortacheme";
    // 期末调汇
    public static final String GL_ADJUST = "gl_adjustexchangerate";
    // 结转损益
    public static final String GL_TRASNSPL = "gl_transplprogram";
    /**
     * Period base data entity.
     */
    public static final String BD_PERIOD = "bd_period";
    /**
     * Account view base data entity.
     */
    public static final String BD_ACCOUNT_VIEW = "bd_accountview";
    /**
     * 科目编号映射
     */
    public static final String GL_ACCOUNT_MAPPING = "gl_accountmapping";
    // 科目表
    public static final String BD_ACCOUNT_TABLE = "bd_accounttable";
    // 辅助项默认值表
    public static final String GL_ASSGRPDEFVAL = "gl_assgrpdefval";
    // 辅助项过滤列表
    public static final String GL_ASSGRPFILTER = "gl_assgrpfilter";

    /**
     * Cash flow table; GL_INITCASHFLOW is its initial counterpart and equals InitCashFlow.ENTITY.
     */
    public static final String GL_CASHFLOW = "gl_cashflow";
    // 初始化现金流量表
    public static final String GL_INITCASHFLOW = "gl_initcashflow";

    // 初始现金流量流量表辅助项只读标列表
    public static final String GL_INITCASHFLOWASSGRP = "gl_initcashflowassgrp";
    // 期末结账向导上次辅助核算项保存表
    public static final String GL_FINALPROCESS_ASSGRP = "gl_finalprocess_assgrp";
    // 币别
    public static final String BD_CURRENCY = "bd_currency";
    /**
     * 计量单位
     */

    public static final String BD_MEASUREUNITS = "bd_measureunits";
    /**
     * 生成凭证断点
     */

    public static final String GL_VOUCHER_BREAKPOINT = "gl_voucherbreakpoint";


    // 已开启期间
    public static final String GL_OPENED_PERIOD = "gl_openedperiod";
    // 凭证模板
    public static final String GL_TEMPLATE_VOUCHER = "gl_templatevoucher";
    // 账簿类型
    public static final String BD_ACCOUNTBOOKSTYPE = "bd_accountbookstype";
    // 科目类型-字典表
    public static final String BD_ACCOUNTTYPE = "bd_accounttype";
    // 组织架构
    public static final String BOS_ORG_STRUCTURE = "bos_org_structure";
    /**
     * Member of ALL_DETAIL_ENTITY, so isDetailEntity returns true for it.
     */
    public static final String BOS_ORG = "bos_org";
    // 客户
    public static final String BD_CUSTOMER = "bd_customer";
    // 供应商
    public static final String BD_SUPPLIER = "bd_supplier";
    // 工商商业组织
    public static final String BD_BIZPARTNER = "bd_bizpartner";

    // 基础 辅助资料
    public static final String BOS_ASSISTANTDATA_DETAIL = "bos_assistantdata_detail";
    // 管理组织
    public static final String BOS_ADMINORG = "bos_adminorg";
    // 成本中心
    public static final String BOS_COSTCENTER = "bos_costcenter";
    // 行政区域
    public static final String BD_ADMINDIVISION = "bd_admindivision";
    // 费用
    public static final String ER_EXPENSEITEM = "er_expenseitemedit";
    /**
     * A mutable Guava HashSet behind a final reference, so isDetailEntity reflects any entries
     * callers add or remove later.
     */
    public static final Set<String> ALL_DETAIL_ENTITY =
            Sets.newHashSet(
                    BOS_ORG,
                    BOS_ADMINORG,
                    BOS_COSTCENTER,
                    BOS_ASSISTANTDATA_DETAIL,
                    BD_ADMINDIVISION,
                    ER_EXPENSEITEM);
    /**
     * 归档辅助核算
     */
    public static final String GL_ASSIST = "gl_assist";

    /**
     * Shares the "gl_assist" prefix with GL_ASSIST; the two suffixes mark separate entities.
     */
    public static final String GL_ASSIST_BD = "gl_assist_bd";

    /**
     * Separate entity from GL_ASSIST_BD; lookups must use the exact string.
     */
    public static final String GL_ASSIST_TXT = "gl_assist_txt";

    // 辅助余额
    public static final String RPT_AUX_SUBLEDGER = "t_rpt_aux_subledger";
    // 辅助余额表helper
    public static final String RPT_SUBLEDGER = "gl_rpt_subsidiaryledger";

    /**
     * 凭证规则条件
     */
    public static final String GL_VOUCHER_RULECONDITION = "gl_voucher_rulecondition";
    /**
     * 凭证参照
     */
    public static final String GL_VOUCHER_REF = "gl_voucher_ref";
    // 定义特殊维度实体，主要用核算主体 会计主体
    public static boolean isDetailEntity(String entityName) {
        // Plain set membership: names outside the six listed, and null, give false.
        return ALL_DETAIL_ENTITY.contains(entityName);
    }
}
