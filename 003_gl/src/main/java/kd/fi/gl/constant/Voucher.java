/*
 * Defines the gl_voucher property keys for the header, the entries, the UI containers and the cash
 * flow fields, and adds static query helpers over that entity. Each query method first puts fixed
 * filters in front of any caller filters: org in the given ids, booktype equal to the given id,
 * and a period rule that is a single period, an inclusive period id range, or a booked date range.
 * It then passes the array to QueryServiceHelper under the algo key "Voucher." plus the given key.
 * The exists variants build the same prefixes inline. Every member declared here is static, so no
 * state is shared.
 */
package kd.fi.gl.constant;

import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.util.GLUtil;

/**
 * 凭证<p>
 *
 * 相关实体：gl_voucher
 */
public class Voucher extends GLField {
	/**
	 * 凭证<p>
	 * Key
	 */
	public static final String K = "gl_voucher";
	
	/**
	 * Attachment property key; VoucherStandardField.ALL_HEAD_PROPS lists it among the head
	 * properties.
	 */
	public static final String ATTS = "attachment";

	/**
	 * 业务日期
	 */
	public static final String BIZ_D = "bizdate";
	/**
	 * 记账日期
	 */
	public static final String BOOKED_D = "bookeddate";

	// 单据头或分录key
	/**
	 * 凭证类别
	 */
	public static final String VT = "vouchertype";
	/**
	 * 凭证类别 id
	 */
	public static final String VT_ID = VT + ".id";
	/**
	 * 凭证编号
	 */
	public static final String NO = "billno";

	/**
	 * 凭证类别主数据id
	 */
	public static final String VT_MASTERID = VT + ".masterid";

	/**
	 * 反操作不可用状态的图片地址
	 */
	public static final String URL_ZF = "/images/pc/other/cwy_zf_110_110.png";
	/**
	 * Image path in the same folder as URL_ZF and of the same form, a server-relative PNG path.
	 */
	public static final String URL_YCX = "/images/pc/other/cwy_ycx_110_110.png";
	/**
	 * 反操作禁用图片
	 */
	public static final String AGAINST_DISABLE_IMG = "againstdisableimg";
	/**
	 * 来源系统
	 */
	public static final String SYS = "sourcesys";
	/**
	 * 来源业务单据类型
	 */
	public static final String SYS_T = "sourcetype";
	/**
	 * 来源业务类型
	 */
	public static final String SYS_B = "sourcebilltype";
	/* ============单据头，凭证状态、三大操作时间=============== */
	/**
	 * 凭证状态
	 */
	public static final String STATUS = "billstatus";
	/**
	 * 创建时间
	 */
	public static final String CTIME = "createtime";
	/**
	 * 修改时间
	 */
	public static final String MTIME = "modifytime";
	/**
	 * 过账时间
	 */
	public static final String PTIME = "posttime";
	/**
	 * 审核日期
	 */
	public static final String AUDIT_D = "auditdate";
	/* ===========单据头，三大操作人=========================== */
	/**
	 * 修改人
	 */
	public static final String MODIFIER = "modifier";
	/**
	 * 作废人
	 */
	public static final String CANCELLER = "canceller";
	/* ===========单据头，凭证布尔标记=========================== */
	/**
	 * 已审核
	 */
	public static final String ISCHECK = "ischeck";
	/**
	 * 已过账
	 */
	public static final String ISPOST = "ispost";
	/* ================单据头属性====================== */
	/**
	 * 摘要
	 */
	public static final String VDESC = "vdescription";
	/**
	 * 备注
	 */
	public static final String DESC = "description";
	/**
	 * 借方金额（本位币）
	 */
	public static final String DR_LOCA = "debitlocamount";
	/**
	 * 贷方金额（本位币）
	 */
	public static final String CR_LOCA = "creditlocamount";
	/**
	 * 本位币
	 */
	public static final String CURRENCY_L = "localcur";
	/**
	 * 是否冲销凭证
	 */
	public static final String ISREVERSE = "isreverse";
	/**
	 * 是否已产生反向凭证
	 */
	public static final String HASREVERSE = "hasreverse";
	/**
	 * 源单id
	 */
	public static final String SOURCEBILL = "sourcebill";
	/*================创建人===============*/
	/**
	 * 创建人
	 */
	public static final String CREATOR = "creator";
	/**
	 * 提交人
	 */
	public static final String SUBMITTER = "submitter";
	/**
	 * 审核人
	 */
	public static final String AUDITOR = "auditor";
	/**
	 * 出纳确认
	 */
	public static final String CASHIER = "cashier";
	/**
	 * 过账人
	 */
	public static final String POSTER = "poster";
	/**
	 * 异常状态
	 */
	public static final String ERROR_STSTUS = "errorstatus";
	/**
	 * 错误信息
	 */
	public static final String ERRORMSG = "errormsg";
	/**
	 * 所有用户信息
	 */
	public static final List<String> ALL_USER = ImmutableList.of(CREATOR, SUBMITTER, AUDITOR, POSTER, CASHIER);
	/**
	 * 分录Key<p>
	 * Entrys
	 */
	public static final String E_K = "entries";
	/**
	 * 借贷方向
	 */
	public static final String DC = "entrydc";
	/**
	 * 摘要
	 */
	public static final String EDESC = "edescription";
	/**
	 * 原币种
	 */
	public static final String CURRENCY = "currency";
	/**
	 * 原币种 ID
	 */
	public static final String CURRENCY_ID = CURRENCY + ".id";
	/**
	 * 借方原币
	 */
	public static final String DR_ORI = "debitori";
	/**
	 * 贷方原币
	 */
	public static final String CR_ORI = "creditori";
	/**
	 * 原币
	 */
	public static final String ORI_AMO = "oriamount";

	/**
	 * 借方本位币
	 */
	public static final String DR_LOC = "debitlocal";
	/**
	 * 贷方本位币
	 */
	public static final String CR_LOC = "creditlocal";
	/**
	 * 汇率
	 */
	public static final String RATE_L = "localrate";
	/**
	 * 数量
	 */
	public static final String QTY = "quantity";
	/**
	 * 单价
	 */
	public static final String PRICE = "price";
	/**
	 * 分录序号
	 */
	public static final String SEQ = "seq";

	/**
	 * 折溢价调整
	 */
	public static final String IS_DAP = "isdap";
	/**
	 * 汇率类型
	 */
	public static final String RATETYPE = "ratetype";
	/**
	 * 单位
	 */
	public static final String MEASUREUNIT = "measureunit";
	/**
	 * 业务组织
	 */
	public static final String EORG = "eorg";
	/**
	 * 分录会计期间
	 */
	public static final String EPERIOD = "eperiod";
	/*================单据体-核算类型信息==============*/
	public static final String ACCOUNTING_TYPE_SUM_PANEL = "accountingtypesumpanel";
	/**
	 * Debit and credit local sum keys, split into a financial pair and a budget pair, grouped
	 * under the accounting type sum panel key above.
	 */
	public static final String FINANCIAL_DR_SUM = "financialdebitlocal";
	public static final String FINANCIAL_CR_SUM = "financialcreditlocal";
	public static final String BUDGET_DR_SUM = "budgetdebitlocal";
	public static final String BUDGET_CR_SUM = "budgetcreditlocal";
	/*================界面容器===============*/
	/**
	 * 凭证面板
	 */
	public final static String VOUCHER_PANEL = "vpanel";
	/**
	 * 凭证分录的容器
	 */
	public final static String ENTRY_CONTAINER = "advconap";
	/**
	 * 凭证分录面板<p>
	 * Entry Panel
	 */
	public final static String ENTRY_PANEL = "entriespanel";

	/**
	 * 分录属性
	 */
	public final static List<String> ENTRY_PROPS = Arrays.asList("edescription", // 摘要
                    "currency", // 币别
                    "debitlocal", "creditlocal", // 本位币金额
                    "debitori", "creditori", "oriamount", "localrate", // 原币金额、汇率
                    "quantity", "price", // 数量、单价
                    "account", // 科目
                    "assgrp",// 辅助项
                    "measureunit" // 计量单位
	);


	/**
	 * 核算类型<p>
	 * Accounting Type
	 */
	public static final String ACCOUNTING_TYPE = "accountingtype";

	/**
	 * 核算类型1<p>
	 * Assistant Type1
	 */
	public static final String COMASSIST1 = "comassist1";
	/**
	 * 核算类型2<p>
	 * Assistant Type2
	 */
	public static final String COMASSIST2 = "comassist2";
	/**
	 * 业务号<p>
	 * Business No.
	 */
	public static final String BUSINESSNUM = "businessnum";
	/**
	 * 业务号来源单据
	 */
	public static final String BUSINESSNUM_RECORD = "biznumrecord";
	/**
	 * 到期日<p>
	 * Expire Date
	 */
	public static final String EXPIREDATE = "expiredate";

	/**
	 * 主要现金流量项目
	 */
	public final static String MAINCF = "maincfitem";
	/**
	 * 主要现金流量项目 ID
	 */
	public final static String MAINCF_ID = MAINCF + ".id";
	/**
	 * 补充现金流量项目
	 */
	public final static String SUPPCF = "suppcfitem";
	/**
	 * 补充现金流量项目 ID
	 */
	public final static String SUPPCF_ID = SUPPCF + ".id";
	
	/**
	 * 主要现金流量项目核算维度
	 */
	public static final String MAINCF_ASSGRP = "maincfassgrp";
	/**
	 * 主要现金流量项目核算维度, Id
	 */
	public static final String MAINCF_ASSGRP_ID = MAINCF_ASSGRP + ".id";
	
	/**
	 * 主要现金流量项目金额<p>
	 * Main C/F Amount(Local Currency)
	 */
	public final static String MAINCF_AMT = "maincfamount";
	/**
	 * 补充现金流量项目金额<p>
	 * Supplement C/F Amount(Local Currency)
	 */
	public final static String SUPPCF_AMT = "suppcfamount";
	
	/**
	 * 主要现金流量项目状态
	 */
	public static final String MAINSTATUS = "mainstatus";
	/**
	 * 补充现金流量项目状态
	 */
	public static final String SUPPSTATUS = "suppstatus";
	/**
	 * 发送通知
	 */
	public static final String SEND_NOTICE = "sendnotice";
	/**
	 * Opaque application id literal, not a property key like the constants around it.
	 */
	public final static String bizAppID = "83bfebc8000017ac";
	
	/**
	 * 生成预算
	 */
	public static final String GENERATE_BUDGET = "generatebudget";
	
	/*===========算法中用到的字段===========*/
	/**
	 * 主要现金流量项目编码
	 */
	public static final String _MAINCF = "maincf";
	/**
	 * 主要现金流量项目扩展属性
	 */
	public static final String _MCFASSGRP = "mcfassgrp";
	/**
	 * 主要现金流量项目金额
	 */
	public static final String _MAINCFAMT = "maincfamt";
	/**
	 * 补充现金流量项目编码
	 */
	public static final String _SUPPCF = "suppcf";
	/**
	 * 补充现金流量项目金额
	 */
	public static final String _SUPPCFAMT = "suppcfamt";
	/**
	 * 现金流量总金额
	 */
	public static final String _CASHTOTAL = "cashtotal";
	/**
	 * 现金流量未分摊金额
	 */
	public static final String _CASHUNUSED = "cashunused";
	/**
	 * 损益类总金额
	 */
	public static final String _PLTOTAL = "pltotal";
	/**
	 * 损益类未分摊金额
	 */
	public static final String _PLUNUSED = "plunused";

	/**
	 * 默认关联查询接口<p>
	 * 查询数据不做二次加工
	 */
	public static DynamicObjectCollection getCollection(String algoKey, String selector, long[] orgIds, long booTypeId,
			long periodId, QFilter[] qFilter, String orderBys) {
		// Swaps in a new array with org, booktype and period at indices 0 to 2 and the caller's
		// filters after them. A null qFilter gives just the three fixed filters, and the caller's
		// own array is not modified.
		qFilter = queryHelper(orgIds, booTypeId, periodId, qFilter);
		// The algo key gets the prefix "Voucher.", so algoKey "sum" is passed as "Voucher.sum";
		// selector and orderBys go through unchanged.
		return QueryServiceHelper.query("Voucher." + algoKey, K, selector, qFilter, orderBys);
	}
	/**
	 * Builds three fixed filters: org in orgIds, booktype equal to booTypeId and period equal to
	 * periodId. With two caller filters the result has length 5, and the caller's filters sit at
	 * indices 3 and 4 in their original order.
	 */
	private static QFilter[] queryHelper(long[] orgIds, long booTypeId, long periodId, QFilter[] qFilter) {
		QFilter orgF = new QFilter("org", QCP.in, orgIds);
		QFilter booTypeF = new QFilter("booktype", QCP.equals, booTypeId);
		QFilter periodF = new QFilter("period", QCP.equals, periodId);
		// Null means no extra conditions, so only the three fixed filters are returned.
		if(qFilter == null) {
			qFilter = new QFilter[3];
			qFilter[0] = orgF;
			qFilter[1] = booTypeF;
			qFilter[2] = periodF;
		}else {
			int len = qFilter.length;
			QFilter[] temp = new QFilter[len + 3];
			temp[0] = orgF;
			temp[1] = booTypeF;
			temp[2] = periodF;
			// Copies the caller's filters by reference after the fixed three. The new array is
			// returned and the input array is left untouched.
			System.arraycopy(qFilter, 0, temp, 3, len);
			qFilter = temp;
		}
		return qFilter;
	}
	/**
	 * 默认关联查询接口<p>
	 * 查询数据集
	 */
	public static DataSet getDataSet(String algoKey, String selector, long[] orgIds, long booTypeId, long periodId,
			QFilter[] qFilter, String orderBys) {
		// Same filter building as the single-period getCollection, but queryDataSet returns a
		// DataSet instead of a loaded collection of rows.
		qFilter = queryHelper(orgIds, booTypeId, periodId, qFilter);
		return QueryServiceHelper.queryDataSet("Voucher." + algoKey, K, selector, qFilter, orderBys);
	}
	/**
	 * 默认关联查询接口<p>
	 * 对于跨期间的数据进行查询<p>
	 * 只要满足<strong>起始期间小于终止期间</strong>，即可执行
	 * @param algoKey 算法实现
	 * @param selector 选择字段集合
	 * @param orgIds 目标组织ID
	 * @param booTypeId 账簿类型
	 * @param fromPeriodId 起始期间ID
	 * @param toPeriodId 终止期间ID
	 * @param qFilter 附加过滤
	 * @param orderBys 排序字段
	 * @throws Exception 
	 */
	public static DynamicObjectCollection getCollection(String algoKey, String selector, long[] orgIds, long booTypeId,
			long fromPeriodId, long toPeriodId, QFilter[] qFilter, String orderBys) throws Exception {
		// Uses the range helper, which keeps rows whose period id lies between fromPeriodId and
		// toPeriodId, both ends inclusive. If fromPeriodId is greater than toPeriodId, no row can
		// pass both bounds and the result is empty.
		qFilter = queryHelper(orgIds, booTypeId, fromPeriodId, toPeriodId, qFilter);
		return QueryServiceHelper.query("Voucher." + algoKey, K, selector, qFilter, orderBys);
	}
	/**
	 * Bounds period with two filters, greater-or-equal from and less-or-equal to, for four fixed
	 * filters in all. For example, from 10 and to 12 admits rows with period ids 10, 11 and 12.
	 * The caller's filters follow from index 4.
	 */
	private static QFilter[] queryHelper(long[] orgIds, long booTypeId, long fromPeriodId, long toPeriodId, QFilter[] qFilter) {
		QFilter orgF = new QFilter("org", QCP.in, orgIds);
		QFilter booTypeF = new QFilter("booktype", QCP.equals, booTypeId);
		QFilter periodF = new QFilter("period", QCP.large_equals, fromPeriodId);
		QFilter periodT = new QFilter("period", QCP.less_equals, toPeriodId);
		// A null qFilter yields exactly the four fixed filters, with no caller conditions.
		if(qFilter == null) {
			qFilter = new QFilter[4];
			qFilter[0] = orgF;
			qFilter[1] = booTypeF;
			qFilter[2] = periodF;
			qFilter[3] = periodT;
		}else {
			int len = qFilter.length;
			QFilter[] temp = new QFilter[len + 4];
			temp[0] = orgF;
			temp[1] = booTypeF;
			temp[2] = periodF;
			temp[3] = periodT;
			// Caller filters start at offset 4 because the lower and upper period bounds take
			// indices 2 and 3.
			System.arraycopy(qFilter, 0, temp, 4, len);
			qFilter = temp;
		}
		return qFilter;
	}
	
	/**
	 * 默认关联查询接口<p>
	 * 对于跨期间的数据进行查询(数据集)<p>
	 * 只要满足<strong>起始期间小于终止期间</strong>，即可执行
	 * @param algoKey 算法实现
	 * @param selector 选择字段集合
	 * @param orgIds 目标组织ID
	 * @param booTypeId 账簿类型
	 * @param fromPeriodId 起始期间ID
	 * @param toPeriodId 终止期间ID
	 * @param qFilter 附加过滤
	 * @param orderBys 排序字段
	 * @throws Exception 
	 */
	public static DataSet getDataSet(String algoKey, String selector, long[] orgIds, long booTypeId,
			long fromPeriodId, long toPeriodId, QFilter[] qFilter, String orderBys) throws Exception {
		// DataSet form of the period range query; filters are built exactly as in the range
		// getCollection above.
		qFilter = queryHelper(orgIds, booTypeId, fromPeriodId, toPeriodId, qFilter);
		return QueryServiceHelper.queryDataSet("Voucher." + algoKey, K, selector, qFilter, orderBys);
	}
	
	/**
	 * Filters by booked date range instead of period ids. The period condition comes from
	 * GLUtil.getPeriodIdSet for the two dates, and the bookeddate bounds are applied as well.
	 */
	public static DataSet getDataSet(String algoKey, String selector, long[] orgIds, long booTypeId,
			Date fromBookedDate, Date toBookedDate, QFilter[] qFilter, String orderBys) throws Exception {
		// Unlike the other two helpers, this one can throw, because it calls GLUtil.getPeriodIdSet
		// while building the filters.
		qFilter = queryHelper(orgIds, booTypeId, fromBookedDate, toBookedDate, qFilter);
		return QueryServiceHelper.queryDataSet("Voucher." + algoKey, K, selector, qFilter, orderBys);
	}
	
	/**
	 * Builds five fixed filters: org, booktype, period in the id set returned for the two dates,
	 * and bookeddate between fromBookedDate and toBookedDate. Caller filters follow from index 5.
	 */
	private static QFilter[] queryHelper(long[] orgIds, long booTypeId, Date fromBookedDate, Date toBookedDate, QFilter[] qFilter) throws Exception {
		QFilter orgF = new QFilter("org", QCP.in, orgIds);
		QFilter booTypeF = new QFilter("booktype", QCP.equals, booTypeId);
		// 按记账日期范围内的期间过滤
		QFilter periodF = new QFilter("period", QCP.in, GLUtil.getPeriodIdSet(fromBookedDate, toBookedDate));
		// Besides the period set, bookeddate itself must lie between the two dates, both ends
		// inclusive, so rows are limited by the exact dates and not only by period.
		QFilter dateF = new QFilter(Voucher.BOOKED_D, QCP.large_equals, fromBookedDate);
		QFilter dateT = new QFilter(Voucher.BOOKED_D, QCP.less_equals, toBookedDate);
		// A null qFilter yields just the five fixed filters.
		if(qFilter == null) {
			qFilter = new QFilter[5];
			qFilter[0] = orgF;
			qFilter[1] = booTypeF;
			qFilter[2] = periodF;
			qFilter[3] = dateF;
			qFilter[4] = dateT;
		}else {
			int len = qFilter.length;
			QFilter[] temp = new QFilter[len + 5];
			temp[0] = orgF;
			temp[1] = booTypeF;
			temp[2] = periodF;
			temp[3] = dateF;
			temp[4] = dateT;
			System.arraycopy(qFilter, 0, temp, 5, len);
			qFilter = temp;
		}
		return qFilter;
	}
	/**
	 * Builds the same three single-period filters as the matching queryHelper, but inline. It asks
	 * QueryServiceHelper.exists whether any gl_voucher row matches, without loading any rows.
	 */
	public static boolean exists(long[] orgIds, long booTypeId, long periodId, QFilter[] qFilter) {
		QFilter orgF = new QFilter("org", QCP.in, orgIds);
		QFilter booTypeF = new QFilter("booktype", QCP.equals, booTypeId);
		QFilter periodF = new QFilter("period", QCP.equals, periodId);
		if(qFilter == null) {
			qFilter = new QFilter[3];
			qFilter[0] = orgF;
			qFilter[1] = booTypeF;
			qFilter[2] = periodF;
		}else {
			int len = qFilter.length;
			QFilter[] temp = new QFilter[len + 3];
			temp[0] = orgF;
			temp[1] = booTypeF;
			temp[2] = periodF;
			System.arraycopy(qFilter, 0, temp, 3, len);
			qFilter = temp;
		}
		return QueryServiceHelper.exists(K, qFilter);
	}
	/**
	 * Builds the four period range filters inline, inclusive at both ends. As with the range
	 * queries, fromPeriodId greater than toPeriodId matches nothing.
	 */
	public static boolean exists(long[] orgIds, long booTypeId, long fromPeriodId, long toPeriodId, QFilter[] qFilter) {
		QFilter orgF = new QFilter("org", QCP.in, orgIds);
		QFilter booTypeF = new QFilter("booktype", QCP.equals, booTypeId);
		QFilter periodF = new QFilter("period", QCP.large_equals, fromPeriodId);
		QFilter periodT = new QFilter("period", QCP.less_equals, toPeriodId);
		if(qFilter == null) {
			qFilter = new QFilter[4];
			qFilter[0] = orgF;
			qFilter[1] = booTypeF;
			qFilter[2] = periodF;
			qFilter[3] = periodT;
		}else {
			int len = qFilter.length;
			QFilter[] temp = new QFilter[len + 4];
			temp[0] = orgF;
			temp[1] = booTypeF;
			temp[2] = periodF;
			temp[3] = periodT;
			System.arraycopy(qFilter, 0, temp, 4, len);
			qFilter = temp;
		}
		// This check goes through VoucherQueryUtils.exists, which takes only the filter array and
		// no entity key, unlike the single-period overload above.
		return VoucherQueryUtils.exists(qFilter);
	}
}
