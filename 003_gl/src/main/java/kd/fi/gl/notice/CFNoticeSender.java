/*
 * Runs the same create, update and delete cycle for entity "gl_cfnotice", driven by each entry's
 * main cash-flow item. An entry qualifies when that item has its notice flag set and a main
 * cash-flow assist group is present. The receive org is looked up from that group, the sending org
 * and the booked date, with no per-account type. Notices stream through a BatchProcessPipe and are
 * saved in batches, and stale notices are deleted only after the pipe has run.
 */
package kd.fi.gl.notice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.util.BatchProcessPipe;

/**
 * <p>CF现金流量核算通知单发送器</p>
 */
public class CFNoticeSender extends AbstractNoticeSender{
	/**
	 * Amount comes from maincfamount and direction from the cash-flow item, so no debit/credit
	 * columns are selected.
	 */
	private static final String VOUCHER_SELECT = "id, creator, sourcetype, org, vouchertype.name vouchertype, billno, booktype, bookeddate,"
			+ " localcur, entries.id entryid, entries.maincfitem.notice notice, entries.maincfassgrp maincfassgrp, entries.seq seq, entries.maincfitem maincfitem,"
			+ " entries.maincfitem.direction direction, entries.maincfamount maincfamount, entries.edescription desc";
	/**
	 * Rows lacking the notice flag or with a non-positive maincfassgrp are dropped before any
	 * lookup.
	 */
	private static final String CASHFLOW_NOTICE_FILTER = "notice = true and maincfassgrp > 0";

	@Override
	public int excuteSend(List<Long> voucherIds) {
		Map<Long, NoticeTuple> vchEntry2notice = NoticeUtils.batchGetNoticesByVoucherIds("gl_cfnotice", voucherIds);
		DataSet voucherDataSet = filterVoucherIds(voucherIds);
		Map<String, Map<Long,Map<Long,Date>>> receiveOrgs = getReceiveOrgs(voucherDataSet);
		List<Long> deleteEntryIds = new ArrayList<>();
		List<Long> modifyEntryIds = new ArrayList<>();
		Iterator<Row> rowItr = voucherDataSet.iterator();
		// Each nextBatch call consumes exactly one row and may append to deleteEntryIds or
		// modifyEntryIds, which the code after run() depends on.
		BatchProcessPipe<DynamicObject> noticeSavePipe = new BatchProcessPipe<>(new BatchProcessPipe.Producer<DynamicObject>() {

			@Override
			public List<DynamicObject> nextBatch() {
				return dealNoticeByVoucherEntryRow(rowItr.next(), receiveOrgs, vchEntry2notice, deleteEntryIds, modifyEntryIds);
			}

			@Override
			public boolean hasNext() {
				return rowItr.hasNext();
			}
		}, saveList -> {
			NoticeUtils.saveAndAutoCheckNotice("gl_cfnotice", saveList);
		}, this.getBatchSaveSize());
		noticeSavePipe.run();
		// Existing notices not rewritten in this run are deleted along with entries whose receive
		// org was not found. For example, with notices on entries 10, 11 and 12 and only 11
		// rewritten, entries 10 and 12 are deleted.
		Set<Long> hadSendNoticeEntryIds = new HashSet<>(vchEntry2notice.keySet());
		hadSendNoticeEntryIds.removeAll(modifyEntryIds);
		deleteEntryIds.addAll(hadSendNoticeEntryIds);
		if (!deleteEntryIds.isEmpty()) {
			NoticeUtils.deleteNoticeByVoucherEntryIds("gl_cfnotice", deleteEntryIds);
		}
		// Returns 0 whatever was saved or deleted.
		return 0;
	}
	
	/**
	 * Returns null for a null row. If the receive org is unresolved, it queues the entry for
	 * deletion and returns an empty list. Otherwise it returns two notices, updating the existing
	 * ones when the entry already had a pair.
	 */
	private List<DynamicObject> dealNoticeByVoucherEntryRow(Row entryRow, Map<String, Map<Long,Map<Long,Date>>> receiveOrgs, 
			Map<Long, NoticeTuple> vchEntry2notice, List<Long> deleteEntryIds, List<Long> modifyEntryIds) {
		if (entryRow == null) {
			return null;
		}
		List<DynamicObject> saveList = new ArrayList<>(32);
		Long assgrpId = entryRow.getLong("maincfassgrp");
		Long sendOrgId = entryRow.getLong("org");
		Date bookedDate = entryRow.getDate("bookeddate");
		Long receiveOrg = NoticeUtils.getReceiveOrgByAssgrpId(receiveOrgs, assgrpId, sendOrgId, bookedDate);
		Long entryId = entryRow.getLong("entryid");
		if (receiveOrg == null) {
			deleteEntryIds.add(entryId);
			return saveList;
		}
		NoticeTuple oldNotices = vchEntry2notice.get(entryId);
		if (oldNotices != null) {
			modifyEntryIds.add(entryId);
			modifyOldNotices(entryRow, oldNotices, receiveOrg, saveList);
		} else {
			createNewNotices(entryRow, receiveOrg, saveList);
		}
		return saveList;
	}

	/**
	 * A missing half of an existing pair is created with initial statuses, while a present half is
	 * updated with its statuses left unchanged, and the send notice is added first.
	 */
	private void modifyOldNotices(Row entryRow, NoticeTuple oldNotices, Long receiveOrg, List<DynamicObject> saveList) {
		DynamicObject sendNotice = oldNotices.getSendNotice();
		if (sendNotice != null) {
			handleVoucherInfoToNotice(entryRow, sendNotice, true, receiveOrg,true);
		} else {
			sendNotice = BusinessDataServiceHelper.newDynamicObject("gl_cfnotice");
			handleVoucherInfoToNotice(entryRow, sendNotice, true, receiveOrg,false);
		}
		DynamicObject receiveNotice = oldNotices.getReceiveNotice();
		if (receiveNotice != null) {
			handleVoucherInfoToNotice(entryRow, receiveNotice, false, receiveOrg, true);
		} else {
			receiveNotice = BusinessDataServiceHelper.newDynamicObject("gl_cfnotice");
			handleVoucherInfoToNotice(entryRow, receiveNotice, false, receiveOrg,false);
		}
		saveList.add(sendNotice);
		saveList.add(receiveNotice);
	}
	
	private void createNewNotices(Row entryRow, Long receiveOrg, List<DynamicObject> saveList) {
		DynamicObject sendNotice = BusinessDataServiceHelper.newDynamicObject("gl_cfnotice");
		DynamicObject receiveNotice = BusinessDataServiceHelper.newDynamicObject("gl_cfnotice");
		handleVoucherInfoToNotice(entryRow, sendNotice, true, receiveOrg, false);
		handleVoucherInfoToNotice(entryRow, receiveNotice, false, receiveOrg, false);
		saveList.add(sendNotice);
		saveList.add(receiveNotice);
	}
	
	/**
	 * billno is the type name, a space, the voucher number and the seq run together. entrydc is
	 * the cash-flow item's direction, currency is the local currency, and amount is maincfamount
	 * for either direction.
	 */
	private void handleVoucherInfoToNotice(Row entryRow, DynamicObject notice, Boolean isSend, Long receiveOrg, Boolean isModify) {
		Object useId = entryRow.get("creator");
		notice.set("creator", useId);
		notice.set("modifier", useId);
		notice.set("auditor", useId);
		String voucherBillNo = entryRow.getString("vouchertype") + " " + entryRow.getString("billno");
		notice.set("billno", voucherBillNo + entryRow.getString("seq"));
		Date bookDate = entryRow.getDate("bookeddate");
		notice.set("createtime", bookDate);
		notice.set("modifytime", bookDate);
		notice.set("auditdate", bookDate);
		notice.set("bookeddate", bookDate);
		notice.set("booktype", entryRow.getLong("booktype"));
		notice.set("maincfitem", entryRow.getLong("maincfitem"));
		notice.set("entrydc", entryRow.getString("direction"));
		notice.set("desc", entryRow.getString("desc"));
		notice.set("currency", entryRow.getLong("localcur"));
		notice.set("amount", entryRow.getBigDecimal("maincfamount"));
		Long sendOrg = entryRow.getLong("org");
		notice.set("sendorg", sendOrg);
		notice.set("receiveorg", receiveOrg);
		// The send notice has the sender as its own org, the receiver as peer and type "1"; the
		// receive notice swaps them and uses type "0".
		if (isSend) {
			notice.set("org", sendOrg);
			notice.set("noticetype", "1");
			notice.set("peerorg", receiveOrg);
		} else {
			notice.set("org", receiveOrg);
			notice.set("noticetype", "0");
			notice.set("peerorg", sendOrg);
		}
		notice.set("voucher", entryRow.getLong("id"));
		notice.set("voucherentry", entryRow.getLong("entryid"));
		// Statuses are initialised only for new notices.
		if (!isModify) {
			notice.set("checkstatus", "0");
			notice.set("billstatus", "C");
			notice.set("checkout", "0");
		}
	}

	private DataSet filterVoucherIds(List<Long> voucherIds) {
		DataSet mainBookVoucherDataSet = NoticeUtils.getMainBookVoucherDataSet(voucherIds ,VOUCHER_SELECT);
		return mainBookVoucherDataSet.filter(CASHFLOW_NOTICE_FILTER);
	}
	
	private Map<String,Map<Long,Map<Long,Date>>> getReceiveOrgs(DataSet voucherDataSet) {
		List<Long> assgrpIds = new ArrayList<>(10);
		// A copy is iterated so voucherDataSet stays available for the row iterator in excuteSend.
		voucherDataSet.copy().forEach(row -> assgrpIds.add(row.getLong("maincfassgrp")));
		return NoticeUtils.batchGetOrgByAssgrp(assgrpIds);
	}

}
