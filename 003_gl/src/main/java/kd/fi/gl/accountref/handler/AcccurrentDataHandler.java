/*
 * Picks the gl_acccurrent balance rows that must be carried over when the old account table's
 * accounts map to a new table. handle first narrows the context's old accounts to those whose
 * mapped new account differs in master id or in checked flex fields, and closes the context when
 * none remain. It then loads the matching rows up to the previous period. For accounts flagged
 * along the way, it fetches each voucher entry's assistant group. Finally it adds to the context
 * every row whose master id has no record effective on or after the context date.
 */
package kd.fi.gl.accountref.handler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accountref.constant.AcccurrentData;
import kd.fi.gl.accountref.constant.SingleAccountRefContext;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;

public class AcccurrentDataHandler extends AbstractBalDataHandler {

	private static final String ASSVAL = "assval";
	private static final String ENTRIES_ASSGRP = "entries.assgrp";
	private static final String ENTRIES_ID = "entries.id";
	private static final String WRITEOFF_STATUS_COMPLETE = "2";
	private static final String ASSTACTITEM_FLEXFIELD = "asstactitem.flexfield";
	/**
	 * assgrp.value is aliased to assval so that buildAcccurrentData can read it by that name.
	 */
	protected static final String SELECT_FIELDS = "id, period, account, assgrp, assgrp.value assval, bizdate, expiredate, biznum,"
			+ "currency,amountfor, amountbalfor,localcurrency, amount, amountbal, description, voucherid, voucherentry, status, sourcetype, masterid";

	/**
	 * Call order matters. checkValidateAcccAccount fills queryVoucherAccts before the row loop
	 * reads it, and setOldAccountIds replaces the context's old accounts with the narrowed set
	 * before queryOldAcccurrentData uses them.
	 */
	@Override
	public void handle(SingleAccountRefContext context) {
		// 获取所有老科目需要处理的数据
		Set<Long> queryVoucherAccts = new HashSet<>(INIT_CAPACITY);
		Set<Long> oldActIds = checkValidateAcccAccount(context, queryVoucherAccts);
		// No old account needs a transfer, so the context is marked closed and no balance rows are
		// queried.
		if (oldActIds.isEmpty()) {
			context.setClosed(true);
			return;
		}
		context.setOldAccountIds(oldActIds);
		
		Set<Long> vchEntryIds = new HashSet<>(INIT_CAPACITY);
		Set<Long> vchIds = new HashSet<>(INIT_CAPACITY);
		Set<Long> masterIds = new HashSet<>(INIT_CAPACITY);
		List<AcccurrentData> acccurrentDatas = new ArrayList<>(INIT_CAPACITY);
		// 查询gl_acccurrent中有哪些余额
		try (DataSet dSet = queryOldAcccurrentData(context);) {
			for (Row row : dSet) {
				// 构建AcccurrentData
				AcccurrentData acccurrentData = buildAcccurrentData(context, row, true);
				acccurrentDatas.add(acccurrentData);
				
				masterIds.add(acccurrentData.getMasterId());
				// Voucher lookups are collected only for rows whose account pk id was flagged;
				// other rows contribute only their master id.
				if(queryVoucherAccts.contains(acccurrentData.getAcctPKId())){
					vchEntryIds.add(acccurrentData.getVchEntryId());
					vchIds.add(acccurrentData.getVoucherId());
				}
			}
		}
		
		if(!vchEntryIds.isEmpty()){
			// 获取需要查询凭证的分录id、核算项目组
			try (DataSet vchDataSet = QueryServiceHelper.queryDataSet(getClass().getName() + ".handle",
					"gl_voucher", ENTRIES_ID + "," + ENTRIES_ASSGRP,
					new QFilter[] { new QFilter(ENTRIES_ID, QCP.in, vchEntryIds), new QFilter(ID, QCP.in, vchIds) }, null)) {
				for (Row row : vchDataSet) {
					context.addVchEntryAndAssgrpMap(row.getLong(ENTRIES_ID), row.getLong(ENTRIES_ASSGRP));
				}
			}
		}
		
		// A row is kept only if its master id has no later record; e.g. with masters {1, 2} and a
		// record for 2 effective after the context date, only the rows of master 1 are added.
		Set<Long> futureMasterIds = queryRefRecords(context, masterIds);
		for(AcccurrentData acccurrentData : acccurrentDatas){
			if(! futureMasterIds.contains(acccurrentData.getMasterId())){
				context.addOldBalData(acccurrentData);
			}
		}
	}

	/**
	 * Returns those of the given master ids that already have a gl_acccurrent record effective on
	 * or after the context date.
	 */
	private Set<Long> queryRefRecords(SingleAccountRefContext context, Set<Long> masterIds) {
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter(MASTERID, QCP.in, masterIds));
		filters.add(new QFilter("effectivedate", QCP.large_equals, context.getDate()));
		
		Set<Long> futureMasterIds = new HashSet<>(INIT_CAPACITY);
		try (DataSet dSet = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_acccurrent",
				MASTERID, filters.toArray(new QFilter[0]), null);) {
			for (Row row : dSet) {
				futureMasterIds.add(row.getLong(MASTERID));
			}
		}
		return futureMasterIds;
	}

	/**
	 * 遍历所有老科目查核算的科目
	 * 
	 * @return 返回需要处理余额的有效老科目
	 */
	protected Set<Long> checkValidateAcccAccount(SingleAccountRefContext context,Set<Long> queryVoucherAccts) {
		// First pass: each old account returned by queryAccountInfos is mapped to its new account
		// id, and old accounts with no mapping are skipped.
		Set<Long> newAccountIds = new HashSet<>(INIT_CAPACITY);
		AccountTableRef accountTableRef = context.getAcctTblRef();
		
		Set<Long> oldAccontIds = context.getOldAccountIds();
		Map<Long, DynamicObject> accCheckOldAcctIds = BalanceTransferUtils.queryAccountInfos(oldAccontIds, true);
		for (Long accCheckOldAcctId : accCheckOldAcctIds.keySet()) {
			Long newAccountId = accountTableRef.getNewAccountId(accCheckOldAcctId);
			if (null != newAccountId) {
				newAccountIds.add(newAccountId);
			}
		}

		Set<Long> oldActIds = new HashSet<>(INIT_CAPACITY);
		Map<Long, DynamicObject> accCheckNewAcctIds = BalanceTransferUtils.queryAccountInfos(newAccountIds, true);
		// 根据新科目获取老科目
		for (Map.Entry<Long, DynamicObject> entry : accCheckNewAcctIds.entrySet()) {
			Long newAccountId = entry.getKey();
			DynamicObject newAccount = entry.getValue();
			// Second pass: goes back from each new account to all of its old accounts, skipping
			// any that the first query did not return.
			Set<Long> oldIds = accountTableRef.getOldAccountIds(newAccountId);
			for(Long oldId : oldIds){
				DynamicObject oldAccount = accCheckOldAcctIds.get(oldId);
				if (null == oldAccount) {
					continue;
				}
				//添加到被处理的科目集合中
				if(checkNeedBalTrans(newAccount,oldAccount)){
					oldActIds.add(oldId);
				}
				
				// Separately from that choice, the old account is flagged for voucher lookup when
				// a field that is checked on the new account is listed but unchecked on the old
				// one. For example, if field F is checked on the new account and unchecked on the
				// old one, the old account is flagged even if it is not kept.
				List<String> newAssists = getAccCheckFlexFields(newAccount);
				DynamicObjectCollection oldAssistEntry = oldAccount.getDynamicObjectCollection("checkitementry");
				for (DynamicObject assistRow : oldAssistEntry) {
					String fieldName = assistRow.getString(ASSTACTITEM_FLEXFIELD);
					if (!newAssists.contains(fieldName)) {
						continue;
					}
					Boolean enaccheck = assistRow.getBoolean("enaccheck");
					if (!enaccheck) {
						queryVoucherAccts.add(oldAccount.getLong(ID));
					}
				}
			}
		}
		return oldActIds;
	}
	/**
	 * Returns true if the master ids differ, if the counts of checked fields differ, or if some
	 * new field is missing from the old list. For example, new [a, b] and old [a, c] leave [a]
	 * after retainAll, and 2 != 1 gives true. retainAll changes only the fresh list that
	 * getAccCheckFlexFields built.
	 */
	private boolean checkNeedBalTrans(DynamicObject newAccount, DynamicObject oldAccount) {
		long newMasterId = newAccount.getLong(MASTERID);
		long oldMasterId = oldAccount.getLong(MASTERID);
		if(newMasterId != oldMasterId){
			return true;
		}
		List<String> newAssists = getAccCheckFlexFields(newAccount);
		List<String> oldAssists = getAccCheckFlexFields(oldAccount);
		int newSize = newAssists.size();
		if(newSize != oldAssists.size()){
			return true;
		}
		
		newAssists.retainAll(oldAssists);
		int retainSize = newAssists.size();
		if(newSize != retainSize){
			return true;
		}
		return false;
	}

	/**
	 * Lists, in row order, the flex field names of check item rows whose enaccheck flag is set; an
	 * account with no such rows gives an empty list.
	 */
	private List<String> getAccCheckFlexFields(DynamicObject account) {
		DynamicObjectCollection assistEntry = account.getDynamicObjectCollection("checkitementry");
		List<String> lstFields = new ArrayList<>(assistEntry.size());
		for (DynamicObject assistRow : assistEntry) {
			String fieldName = assistRow.getString(ASSTACTITEM_FLEXFIELD);
			Boolean enaccheck = assistRow.getBoolean("enaccheck");
			if (enaccheck) {
				lstFields.add(fieldName);
			}
		}
		return lstFields;
	}
	
	/**
	 * Copies one query row into an AcccurrentData. The account column is stored as the account
	 * master id. For old data only, the account pk id is resolved from that master id through the
	 * context's account cache; otherwise it is not set here.
	 */
	protected AcccurrentData buildAcccurrentData(SingleAccountRefContext context, Row row,boolean isOldData) {
		AcccurrentData acccurrentData = new AcccurrentData();
		acccurrentData.setId(row.getLong(ID));
		Long masterId = row.getLong("account");
		acccurrentData.setAcctMasterId(masterId);
		if(isOldData){
			acccurrentData.setAcctPKId(context.getAccountCache().getOldAccountId(masterId));
		}
		acccurrentData.setAssgrpId(row.getLong("assgrp"));
		acccurrentData.setAssval(row.getString(ASSVAL));
		acccurrentData.setCurrencyId(row.getLong("currency"));
		acccurrentData.setLocalCurrency(row.getLong("localcurrency"));
		acccurrentData.setPeriodId(row.getLong("period"));
		
		acccurrentData.setAmount(row.getBigDecimal("amount"));
		acccurrentData.setAmountFor(row.getBigDecimal("amountfor"));
		acccurrentData.setAmountBal(row.getBigDecimal("amountbal"));
		acccurrentData.setAmountBalFor(row.getBigDecimal("amountbalfor"));
		
		acccurrentData.setBizDate(row.getDate("bizdate"));
		acccurrentData.setBizNum(row.getString("biznum"));
		acccurrentData.setDescription(row.getString("description"));
		acccurrentData.setExpireDate(row.getDate("expiredate"));
		acccurrentData.setSourceType(row.getString("sourcetype"));
		acccurrentData.setStatus(row.getString("status"));
		acccurrentData.setVchEntryId(row.getLong("voucherentry"));
		acccurrentData.setVoucherId(row.getLong("voucherid"));
		acccurrentData.setMasterId(row.getLong("masterid"));
		return acccurrentData;
	}

	private DataSet queryOldAcccurrentData(SingleAccountRefContext context) {
		List<QFilter> filters = getOldAcccurrentFilter(context);
		return QueryServiceHelper.queryDataSet(getClass().getName(), "gl_acccurrent",
				SELECT_FIELDS, filters.toArray(new QFilter[0]), null);
	}

	/**
	 * Limits rows to the context's org, book type and old account table, to periods up to the
	 * previous one, to a status other than the write-off-complete value, and to rows in force on
	 * the context date: effective strictly before it and uneffective on or after it.
	 */
	private List<QFilter> getOldAcccurrentFilter(SingleAccountRefContext context) {
		Long prePeriodId = context.getPrePeriodId();
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("org", QCP.equals, context.getOrgId()));
		filters.add(new QFilter("booktype", QCP.equals, context.getBookTypeId()));
		filters.add(new QFilter("accounttable", QCP.equals, context.getAcctTblRef().getOldAccountTableId()));
		filters.add(new QFilter("period", QCP.less_equals, prePeriodId));

		// Old account ids are turned into master ids through bd_accountview, because the account
		// column of gl_acccurrent is read as a master id.
		Set<Long> acctMasterIdSet = new HashSet<>(INIT_CAPACITY);
		try (DataSet acctSet = QueryServiceHelper.queryDataSet(getClass().getName() + ".account", "bd_accountview",
				"id,masterid", new QFilter[] { new QFilter(ID, QCP.in, context.getOldAccountIds()) }, null);) {
			for (Row row : acctSet) {
				acctMasterIdSet.add(row.getLong(MASTERID));
			}
		}
		
		filters.add(new QFilter("account", QCP.in, acctMasterIdSet));
		filters.add(new QFilter("status", QCP.not_in, WRITEOFF_STATUS_COMPLETE));
		filters.add(new QFilter("effectivedate", QCP.less_than, context.getDate()));
		filters.add(new QFilter("uneffectivedate", QCP.large_equals, context.getDate()));
		return filters;
	}
	
	/**
	 * Keys a balance row by the row's own masterid column, not by its account.
	 */
	protected String getBalKey(Row row){
		return BalanceTransferUtils.getAcccurrentKey(row.getLong("masterid"));
	}
}
