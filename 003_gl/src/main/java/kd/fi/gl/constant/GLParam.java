/*
 * Keys of general ledger system parameters; each constant is the parameter name looked up, not its
 * value. Several keys read differently from their constant names, so search by the string value.
 */
package kd.fi.gl.constant;

/**
 * 功能描述：总账系统参数常量类
 */

public class GLParam {

	/**
	 * 科目是否显示价量
	 */
	public static final String SHOW_PRICE = "p_showprice";

	/**
	 * 分录借贷方金额是否在1个格子录入
	 */
	public static final String SHOW_ACCOUNT_DC = "showbyaccountdc";

	/**
	 * 科目是否显示全名
	 */
	public static final String SHOW_ACCOUNT_FULLNAME = "showfullname";

	/**
	 * 结账时是否检查辅助核算项有没有输入完整
	 */
	public static final String CHECK_ASSGRP_INPUT = "checkassgrpinput";

	public static final String CURRORG = "currorg"; // 制单时界面当前核算组织
	
	/**
	 * Value "showgenvoucher" does not match the constant name; CHECKBIZCLOSESTATUS is a separate
	 * key.
	 */
	public static final String CHECKSTATUS = "showgenvoucher";  //生成凭证时是否进行业务系统关闭状态验证

	public static final String CHECKBIZCLOSESTATUS =  "checkbizclosestatus";   //检查业务系统关闭状态。

	public static final String CHECKACBALANCE = "checkacbalance";//自动转账凭证生成的凭证是否检查借贷平衡

	public static final String CHECKACNOTICE = "checkacnotice";//自动转账凭证生成业务凭证时,未录入控制项的通知

	public static final String CHECKCFNOTICE = "checkcfnotice";//自动转账凭证生成业务凭证时，未录入自动转现金流项目参数

	/**
	 * Key spelled "acnloccurenbale"; it must be used exactly as written.
	 */
	public static final String ACN_LOCCUR_CHECK_ENBALE = "acnloccurenbale";//只有往来辅助核算项登账时，校验本币是否平衡

	public static final String QTY_AND_PRICE_MUSTINPUT = "qtymustinput";//自动转账凭证数量、单价录入校验

	public static final String AUTO_SET_CFASSGRP = "autosetcfassgrp";//凭证过账时现金流量辅助项自动带出科目相关辅助核算项

	public static final String TIME_TO_SEND_ACNOTICE = "timetosend";  //未录入参数提醒消息参数：发送提醒消息时间

	public static final String UPDATECFITEM = "updatecfitem";        //凭证修改后重新计算现金流金额

	/**
	 * Paired with BIZVOUCHERDATE below.
	 */
	public static final String ISBIZVOUCHER = "isbizvoucher"; //业务凭证
	public static final String BIZVOUCHERDATE = "bizvoucherdate"; //业务凭证日期

	public static final String IGNOREQPACONSISTENT = "ignoreqpaconsistent"; //忽略凭证数量、原币一致限制

}
