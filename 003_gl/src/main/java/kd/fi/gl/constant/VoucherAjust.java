package kd.fi.gl.constant;

/**
 * 调整期调整凭证
 */
public class VoucherAjust {
	/**
	 * Key
	 */
	public static final String K = "gl_voucher_ajust";
	/*
	 * 主单
	 */
	/**
	 * 分录
	 */
	public static final String ENTRY_MAIN = "entries_main";
	/**
	 * 摘要
	 */
	public static final String EDESCRIPTION_MAIN = "edescription_main";
	/**
	 * 科目
	 */
	public static final String ACCOUNT_MAIN = "account_main";
	/**
	 * 核算类型
	 */
	public static final String ACCOUNTING_TYPE_MAIN = "accountingtype_main";
	/**
	 * 核算维度
	 */
	public static final String ASSGRP_MAIN = "assgrp_main";
	/**
	 * 到期日
	 */
	public static final String EXPIREDATE_MAIN = "expiredate_main";
	/**
	 * 业务号
	 */
	public static final String BUSINESSNUM_MAIN = "businessnum_main";
	/**
	 * 计量单位
	 */
	public static final String MEASUREUNIT_MAIN = "measureunit_main";
	/**
	 * 数量
	 */
	public static final String QUANTITY_MAIN = "quantity_main";
	/**
	 * 单价
	 */
	public static final String PRICE_MAIN = "price_main";
	/**
	 * 币别
	 */
	public static final String CURRENCY_MAIN = "currency_main";
	/**
	 * 原币
	 */
	public static final String ORIAMOUNT_MAIN = "oriamount_main";
	/**
	 * 借方原币
	 */
	public static final String DEBITORI_MAIN = "debitori_main";
	/**
	 * 贷方原币
	 */
	public static final String CREDITORI_MAIN = "creditori_main";

	/**
	 * 汇率
	 */
	public static final String LOCALRATE_MAIN = "localrate_main";
	/**
	 * 汇率类型
	 */
	public static final String RATETYPE_MAIN = "ratetype_main";
	/**
	 * 借方本位币
	 */
	public static final String DEBITLOCAL_MAIN = "debitlocal_main";
	/**
	 * 贷方本位币
	 */
	public static final String CREDITLOCAL_MAIN = "creditlocal_main";
	/**
	 * 借贷方向
	 */
	public static final String ENTRYDC_MAIN = "entrydc_main";
	/**
	 * 主要现金流量项目
	 */
	public static final String MAINCFITEM_MAIN = "maincfitem_main";
	/**
	 * 主要现金流量项目扩展属性
	 */
	public static final String MAINCFASSGRP_MAIN = "maincfassgrp_main";
	/**
	 * 主要现金流量项目金额
	 */
	public static final String MAINCFAMOUNT_MAIN = "maincfamount_main";
	/**
	 * 补充现金流量项目
	 */
	public static final String SUPPCFITEM_MAIN = "suppcfitem_main";
	/**
	 * 补充现金流量项目金额
	 */
	public static final String SUPPCFAMOUNT_MAIN = "suppcfamount_main";
	/**
	 * 折溢价调整
	 */
	public static final String ISDAP_MAIN = "isdap_main";
	/**
	 * 业务号来源单据
	 */
	public static final String BIZNUMRECORD_MAIN = "biznumrecord_main";
	/**
	 * 本位币
	 */
	public static final String LOCAL_CUR_MAIN = "localcur_main";
}
