/*
 * Creates, updates and deletes paired send/receive notices of entity "gl_acnotice" for voucher
 * entries whose account is flagged for notices and that carry an assist group. excuteSend first
 * loads existing notices keyed by entry id, the filtered main-book entry rows, a receive-org
 * lookup built from those rows' assist groups and a receive type per account. Rows then stream
 * through a BatchProcessPipe whose producer turns each row into zero or two notices and whose
 * consumer saves them. The delete and modify lists are complete only after the pipe has run, so
 * stale notices are removed last.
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
import kd.fi.gl.util.GLUtil;

/**
 * <p>AC辅助账核算通知单发送器</p>
 */
public class ACNoticeSender extends AbstractNoticeSender{
	/**
	 * Each row is one voucher entry joined with its voucher header, and the aliases (entryid,
	 * acnotice, assgrp, desc and so on) are the names the row readers below use.
	 */
	private static final String VOUCHER_SELECT = "id, creator, sourcetype, org, vouchertype.name vouchertype, billno, booktype, "
			+ "bookeddate, localcur, entries.id entryid, entries.account.acnotice acnotice, entries.assgrp assgrp, entries.seq seq, "
			+ "entries.account account, entries.entrydc entrydc, entries.currency currency, entries.debitori debitori, "
			+ "entries.creditori creditori, entries.debitlocal debitlocal, entries.creditlocal creditlocal, entries.edescription desc";
	/**
	 * Keeps only entries whose account has acnotice set and whose assist group id is positive, so
	 * rows without a group never reach the receive-org lookup.
	 */
	private static final String ACCOUNT_NOTICE_FILTER = "acnotice = true and assgrp > 0";

	@Override
	public int excuteSend(List<Long> voucherIds) {
		Map<Long, NoticeTuple> vchEntry2notice = NoticeUtils.batchGetNoticesByVoucherIds("gl_acnotice", voucherIds);
		DataSet voucherDataSet = filterVoucherIds(voucherIds);
		Map<String, Map<Long,Map<Long,Date>>> receiveOrgs = getReceiveOrgs(voucherDataSet);
		Map<Long, String> asspRecvTypes = getAsspRecvTypes(voucherDataSet);
		List<Long> deleteEntryIds = new ArrayList<>();
		List<Long> modifyEntryIds = new ArrayList<>();
		Iterator<Row> rowItr = voucherDataSet.iterator();
		// Each nextBatch call consumes exactly one row and may append to deleteEntryIds or
		// modifyEntryIds as a side effect, and the pipe's size argument comes from
		// getBatchSaveSize.
		BatchProcessPipe<DynamicObject> noticeSavePipe = new BatchProcessPipe<>(new BatchProcessPipe.Producer<DynamicObject>() {

			@Override
			public List<DynamicObject> nextBatch() {
				return dealNoticeByVoucherEntryRow(rowItr.next(), receiveOrgs, vchEntry2notice, deleteEntryIds, modifyEntryIds, asspRecvTypes);
			}

			@Override
			public boolean hasNext() {
				return rowItr.hasNext();
			}
		}, saveList -> {
			NoticeUtils.saveAndAutoCheckNotice("gl_acnotice", saveList);
		}, this.getBatchSaveSize());
		noticeSavePipe.run();
		// Entries that had notices but were not rewritten in this run are added to the delete
		// list, which covers rows filtered out and rows with no receive org. This relies on run()
		// having finished.
		Set<Long> hadSendNoticeEntryIds = new HashSet<>(vchEntry2notice.keySet());
		hadSendNoticeEntryIds.removeAll(modifyEntryIds);
		deleteEntryIds.addAll(hadSendNoticeEntryIds);
		if (!deleteEntryIds.isEmpty()) {
			NoticeUtils.deleteNoticeByVoucherEntryIds("gl_acnotice", deleteEntryIds);
		}
		// Returns 0 whatever was saved or deleted.
		return 0;
	}
	
	/**
	 * Returns null for a null row. If no receive org resolves from the assist group, sending org,
	 * booked date and the account's receive type, it queues the entry for deletion and returns an
	 * empty list. Otherwise it returns the entry's send and receive notices.
	 */
	private List<DynamicObject> dealNoticeByVoucherEntryRow(Row entryRow, Map<String, Map<Long,Map<Long,Date>>> receiveOrgs, 
			Map<Long, NoticeTuple> vchEntry2notice , List<Long> deleteEntryIds, List<Long> modifyEntryIds, Map<Long, String> sendTypes){
		if (entryRow == null) {
			return null;
		}
		List<DynamicObject> saveList = new ArrayList<>(32);
		Long assgrpId = entryRow.getLong("assgrp");
		Long sendOrgId = entryRow.getLong("org");
		Date bookedDate = entryRow.getDate("bookeddate");
		Long accountId = entryRow.getLong("account");
		String type = sendTypes.get(accountId);
		Long receiveOrg = NoticeUtils.getReceiveOrgByAssgrpIdWithGivenType(receiveOrgs, assgrpId, sendOrgId, bookedDate, type);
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
	 * Either half of an existing pair may be absent. A present half is updated in place with its
	 * statuses kept, and a missing half is created with initial statuses. Both are added, send
	 * first.
	 */
	private void modifyOldNotices(Row entryRow, NoticeTuple oldNotices, Long receiveOrg, List<DynamicObject> saveList) {
		DynamicObject sendNotice = oldNotices.getSendNotice();
		if (sendNotice != null) {
			handleVoucherInfoToNotice(entryRow, sendNotice, true, receiveOrg, true);
		} else {
			sendNotice = BusinessDataServiceHelper.newDynamicObject("gl_acnotice");
			handleVoucherInfoToNotice(entryRow, sendNotice, true, receiveOrg, false);
		}
		DynamicObject receiveNotice = oldNotices.getReceiveNotice();
		if (receiveNotice != null) {
			handleVoucherInfoToNotice(entryRow, receiveNotice, false, receiveOrg, true);
		} else {
			receiveNotice = BusinessDataServiceHelper.newDynamicObject("gl_acnotice");
			handleVoucherInfoToNotice(entryRow, receiveNotice, false, receiveOrg, false);
		}
		saveList.add(sendNotice);
		saveList.add(receiveNotice);
	}
	
	private void createNewNotices(Row entryRow, Long receiveOrg, List<DynamicObject> saveList) {
		DynamicObject sendNotice = BusinessDataServiceHelper.newDynamicObject("gl_acnotice");
		DynamicObject receiveNotice = BusinessDataServiceHelper.newDynamicObject("gl_acnotice");
		handleVoucherInfoToNotice(entryRow, sendNotice, true, receiveOrg, false);
		handleVoucherInfoToNotice(entryRow, receiveNotice, false, receiveOrg, false);
		saveList.add(sendNotice);
		saveList.add(receiveNotice);
	}
	
	/**
	 * billno joins the voucher type name, a space, the voucher number and the entry seq with
	 * nothing before seq, e.g. "Rec", "0005" and seq "2" give "Rec 00052". Creator, modifier and
	 * auditor all take the voucher creator, and every date field takes the booked date.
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
		notice.set("account", entryRow.getLong("account"));
		String assgrp = GLUtil.assgrpId2String(entryRow.getLong("assgrp"));
		// When the length measured by getChineseStrLen exceeds 85, the first 85 characters are
		// kept; shorter strings pass unchanged.
		notice.set("assgrp", NoticeUtils.getChineseStrLen(assgrp) > 85 ?  assgrp.substring(0, 85) : assgrp);
		String dc = entryRow.getString("entrydc");
		notice.set("entrydc", dc);
		notice.set("desc", entryRow.getString("desc"));
		notice.set("currency", entryRow.getLong("currency"));
		// entrydc "1" picks the debit original and local amounts; any other value picks the credit
		// ones.
		String oriAmountField = "1".equals(dc) ? "debitori" : "creditori";
		notice.set("amount", entryRow.getBigDecimal(oriAmountField));
		notice.set("localcur", entryRow.getLong("localcur"));
		String locAmountField = "1".equals(dc) ? "debitlocal" : "creditlocal";
		notice.set("locamount", entryRow.getBigDecimal(locAmountField));
		Long sendOrg = entryRow.getLong("org");
		notice.set("sendorg", sendOrg);
		notice.set("receiveorg", receiveOrg);
		// The send notice belongs to the voucher's org with the receiver as peer and noticetype
		// "1"; the receive notice swaps the orgs and uses noticetype "0".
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
		// Initial statuses are written only for new notices, so an update keeps the existing check
		// and bill status.
		if (!isModify) {
			notice.set("checkstatus", "0");
			notice.set("billstatus", "C");
			notice.set("checkout", "0");
		}
	}

	private DataSet filterVoucherIds(List<Long> voucherIds) {
		DataSet mainBookVoucherDataSet = NoticeUtils.getMainBookVoucherDataSet(voucherIds ,VOUCHER_SELECT);
		return mainBookVoucherDataSet.filter(ACCOUNT_NOTICE_FILTER);
		
	}
	
	private Map<String,Map<Long,Map<Long,Date>>> getReceiveOrgs(DataSet voucherDataSet) {
		List<Long> assgrpIds = new ArrayList<>(10);
		// Reads ids from a copy, leaving voucherDataSet itself for the iterator that excuteSend
		// opens afterwards.
		voucherDataSet.copy().forEach(row -> assgrpIds.add(row.getLong("assgrp")));
		return NoticeUtils.batchGetOrgByAssgrp(assgrpIds);
	}
	
	private Map<Long, String> getAsspRecvTypes(DataSet voucherDataSet) {
		List<Long> accountIds = new ArrayList<>(10);
		voucherDataSet.copy().forEach(row -> accountIds.add(row.getLong("account")));
		// Account ids repeat once per entry, and the result is read by account id to get the type
		// passed into the receive-org lookup.
		return NoticeUtils.batchGetAsspRecvTypesByAccount(accountIds, "source");
	}

}
