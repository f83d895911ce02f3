/*
 * Holds the string keys used by the accounting notice code (form gl_acnotice): the form id, field
 * names of the notice, its voucher and its audit log entries, code values for review status, audit
 * status and notice type, and operation and option keys. It also exposes a read-only list of four
 * base-data entity names. The class is abstract and has only static members, so it serves purely
 * as a holder. Any code that reads or writes fields by these keys depends on the exact strings, so
 * a changed value changes which field is addressed.
 */
package kd.fi.gl.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 核算通知单数据常量
 *
 * */
public abstract class NoticeData{
	/**
	 * Entity names of the parties a notice can refer to: organization, customer, supplier and
	 * business partner.
	 */
	public static final String BOS_ORG = "bos_org";
	public static final String BD_CUSTOMER = "bd_customer";
	public static final String BD_SUPPLIER = "bd_supplier";
	public static final String BD_BIZPARTNER = "bd_bizpartner";

	/**
	 * Holds the entity names in the order org, business partner, customer, supplier, and
	 * getAcEntity returns them in this same order.
	 */
	private static final String[] ACENTITYS = new String[] {BOS_ORG,BD_BIZPARTNER,BD_CUSTOMER,BD_SUPPLIER};

	/**
	 * Arrays.asList gives a fixed-size view over the shared array, and the unmodifiable wrapper
	 * also blocks set(), so callers cannot change ACENTITYS. Each call builds a new wrapper.
	 */
	public static List<String> getAcEntity(){
		return Collections.unmodifiableList(Arrays.asList(ACENTITYS));
	}

	public static final String AC_FORMID = "gl_acnotice";
	// 主键
	public static final String ID = "id";
	// 单据编号
	public static final String BILL_NO = "billno";
	// 组织
	public static final String ORG = "org";
	/**
	 * The same field as ORG with "_id" appended. SEND_ORG_ID, RECEIVE_ORG_ID and PEER_ORG_ID
	 * follow the same pattern.
	 */
	public static final String ORG_ID = "org_id";
	// 凭证
	public static final String VOUCHERID = "voucher";
	/**
	 * Bill number of the voucher on this side; OPVOUCHERBILLNO is the voucher number on the peer
	 * side.
	 */
	public static final String VOUCHERBILLNO = "voucherbillno";
	public static final String OPVOUCHERBILLNO = "peervoucherno";
	// 发送组织
	public static final String SEND_ORG = "sendorg";
	public static final String SEND_ORG_ID = "sendorg_id";
	// 通知单编号
	public static final String NOTICE_BILLNO = "billno";
	// 业务日期
	public static final String NOTICE_DTAE = "bookeddate";

	/**
	 * Receiving organization, with its "_id" form below.
	 */
	public static final String RECEIVE_ORG = "receiveorg";
	public static final String RECEIVE_ORG_ID = "receiveorg_id";

	/**
	 * Organization on the opposite side of the notice, with its "_id" form below.
	 */
	public static final String PEER_ORG = "peerorg";
	public static final String PEER_ORG_ID = "peerorg_id";
	// 原币币别
	public static final String CURRENCY = "currency";
	// 本位币类型
	public static final String LOCCURRENCY = "localcur";
	// 借贷方向
	public static final String ENTRY_DC = "entrydc";
	// 原币金额
	public static final String ORI_AMOUNT = "amount";
	// 创建日期
	public static final String CREATE_DATE = "createtime";
	// 审核日期
	public static final String AUDIT_DATE = "auditdate";
	// 修改日期
	public static final String MODIFY_DATE = "modifytime";
	// 审核状态
	public static final String CHECK_STATUS = "checkstatus";
	// 复核状态
	public static final String CHECKOUT = "checkout";
	// 单据状态
	public static final String BILL_STATUS = "billstatus";
	// 创建者
	public static final String CREATOR = "creator";
	// 修改者
	public static final String MODIFIER = "modifier";
	// 审核者
	public static final String AUDITOR = "auditor";
	// 账簿类型
	public static final String ACCOUNTBOOKS_TYPE = "booktype";
	// 科目
	public static final String ACCOUNT = "account";
	// 核算维度
	public static final String ASSGRP = "assgrp";
	// 凭证分录
	public static final String VCH_ENTRY = "voucherentry";
	// 摘要
	public static final String DESC = "desc";
	/**
	 * Summary text on the peer side, paired with DESC.
	 */
	public static final String OPDESC = "peerdesc";
	/**
	 * Field whose values are NOTICE_TYPE_SEND ("1") and NOTICE_TYPE_RECEIVE ("0").
	 */
	public static final String NOTICE_TYPE = "noticetype";
	// 复核状态 1-已复核
	public static final String CHECK_OUT_ENABLE = "1";
	// 复核状态 0-未复核
	public static final String CHECK_OUT_DISABLE = "0";
	// (主体)通知单类型 1-发送
	public static final String NOTICE_TYPE_SEND = "1";
	// (主体)通知单类型 0-接收
	public static final String NOTICE_TYPE_RECEIVE = "0";
	// (主体)通知单类型
	public static final String NOTICE_TYPE_ALL = "0";
	// (主体)通知单审核状态 0-未审核
	public static final String CHECK_STATUS_UN_CHECKED = "0";
	// (主体)通知单审核状态 1-已审核
	public static final String CHECK_STATUS_CHECKED = "1";
	// (主体)通知单审核状态
	public static final String CHECK_STATUS_ALL = "2";

	// 审核日志分录
	public static final String CHECKLOG_ENTRY = "logentry";
	/**
	 * Audit log entry for the opposite side, paired with CHECKLOG_ENTRY; the OP_* path constants
	 * below join this entry name and its field names with ".".
	 */
	public static final String CHECKLOG_OP_ENTRY = "oplogentry";
	// 审核日志凭证ID
	public static final String CHECKLOG_VOUCHERID = "voucherid";
	/**
	 * Voucher id stored in the opposite-side log entry.
	 */
	public static final String CHECKLOG_OP_VOUCHERID = "opvoucherid";
	// 审核日志凭证分录ID
	public static final String CHECKLOG_ENTRYID = "vchentryid";
	/**
	 * Voucher entry id stored in the opposite-side log entry.
	 */
	public static final String CHECKLOG_OP_ENTRYID = "opvchentryid";
	// "loccheck-本端审核状态"
	public static final String CHECKLOG_LOC_CHECK = "loccheck";

	/** 审核日志凭证分录ID */
	public static final String ENTRY_ID_FIELD = String.join(".", CHECKLOG_ENTRY, CHECKLOG_ENTRYID);
	/** 审核日志凭证ID */
	public static final String VOUCHER_ID_FIELD = String.join(".", CHECKLOG_ENTRY, CHECKLOG_VOUCHERID);
	/** 审核日志对方凭证分录ID */
	public static final String OP_ENTRY_ID_FIELD = String.join(".", CHECKLOG_OP_ENTRY, CHECKLOG_OP_ENTRYID);
	/** 审核日志对方凭证ID */
	public static final String OP_VOUCHER_ID_FIELD = String.join(".", CHECKLOG_OP_ENTRY, CHECKLOG_OP_VOUCHERID);

	/**
	 * Form that shows vouchers for notices; the two keys below name the show parameters that carry
	 * the notice ids and the notice entity.
	 */
	public static final String VOUCHER_NOTICE_FORM = "gl_voucher_notice";
	public static final String VOUCHER_NOTICE_SHOWPARAM_IDS = "noticeids";
	public static final String VOUCHER_NOTICE_SHOWPARAM_ENTITY = "notice_entity";

	/**
	 * Operation keys for audit, cancel audit, review, cancel review, delete and save.
	 */
	public static final String OP_CANCEL_CHECK = "cancelcheck";
	public static final String OP_BACK_CANCEL_CHECK = "back_cancelcheck";
	public static final String OP_CANCEL_CHECK_OUT = "cancelcheckout";
	public static final String OP_CHECK_OUT = "checkoutop";
	public static final String OP_CHECK = "checkstatus";
	public static final String OP_DELETE = "delete";
	public static final String OP_SAVE = "save";
	/**
	 * Option keys; OPTION_CHECK_TYPE takes one of the three CHECK_TYPE_* values below: manual,
	 * auto or semi-auto.
	 */
	public static final String OPTION_EXCUTE_CHECK_ORG = "check_org";
	public static final String OPTION_CHECK_TYPE = "checktype";
	public static final String CHECK_TYPE_MANUAL = "checktype_manual";
	public static final String CHECK_TYPE_AUTO = "checktype_auto";
	public static final String CHECK_TYPE_SEMI_AUTO = "checktype_semi_auto";
}
