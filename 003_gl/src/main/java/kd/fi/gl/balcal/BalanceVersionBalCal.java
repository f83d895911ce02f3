/*
 * Moves account balances across successive account table versions for one org and book type.
 * updateBal4One finds the gl_book_version rows whose old table is the current one and whose enable
 * period is at or after the given period, then takes the earliest of them. It maps each requested
 * account to its new account and builds an AccountTableRef that links each new account to its old
 * accounts and their default assgrp mapping. The handler from getTransBalHandler transfers the
 * balances through BalanceTransferUtils. The method then recurses on the new table with the new
 * account ids and stops when no version is found.
 */
package kd.fi.gl.balcal;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.fi.accountref.AccountRef;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.accountref.constant.BalTransferType;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;

public class BalanceVersionBalCal extends AbstractCalculatorVersionBal {
	@Override
	protected void updateBal4One(long orgId, long btId, long accttableId, long enableperiodId,
					List<Long> acctIds, boolean isMasterId, TransBalHandler handler) {
		// 获取已经修改科目表新旧映射的信息，取已经创建科目的所有版本，并取大于等于当前科目表修改所在的期间
		Map<Long, AccountTableRef> ref = getAcctTableRecord(orgId, btId, accttableId, enableperiodId, isMasterId);
		// An empty result ends the recursion, including for a table that was never replaced.
		if (!ref.isEmpty()) {
			// 取启用期间最早的科目表版本
			AccountTableRef aft = ref.values().iterator().next();
			AccountRef acctRef = new AccountRef();
			long nPid = ref.keySet().iterator().next();
			DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(nPid, "bd_period");
			// 新的科目（此处的新科目是指科目表版本中标记的新科目值，即科目表新旧映射中的新科目）
			List<Long> newIds = new ArrayList<>(10);
			if (isMasterId) {
				// In masterid mode the mapping is between masterids, so both sides are turned into
				// account ids valid at the period's end date: oldMap and newMap map masterid to id
				// for the old and new tables.
				Map<Long, Long> oldMap = getMaster2Id(orgId, period.getDate("enddate"), aft.getOldAccountTableId());
				Map<Long, Long> newMap = getMaster2Id(orgId, period.getDate("enddate"), aft.getNewAccountTableId());
				for (Long acctId : acctIds) {
					Long newAcctMasterId = aft.getAccountRef().getOldAndNewAccountRef().get(acctId);
					if (Objects.nonNull(newAcctMasterId)) {
						// Unboxing requires the new master to have an account in the new table at
						// that date; a missing entry throws NullPointerException.
						long newAcctId = newMap.get(newAcctMasterId);
						// Every old account mapped to this new account is linked, so several old
						// balances can flow into one new account.
						Set<Long> oldMasterIds = aft.getOldAccountIds(newAcctMasterId);
						Iterator<Long> ite = oldMasterIds.iterator();
						while (ite.hasNext()) {
							long id = ite.next();
							acctRef.addAccountRef(newAcctId, oldMap.get(id),
											aft.getNewDefaultAssgrp(id).getAssgrpRef());
						}
						newIds.add(newAcctId);
					}
				}
			} else {
				// Here acctIds already are account ids, so the reference mapping is used directly,
				// without a date lookup.
				for (Long acctId : acctIds) {
					Long newAcctId = aft.getAccountRef().getOldAndNewAccountRef().get(acctId);
					if (Objects.nonNull(newAcctId)) {
						Set<Long> oldIds = aft.getOldAccountIds(newAcctId);
						Iterator<Long> ite = oldIds.iterator();
						while (ite.hasNext()) {
							long id = ite.next();
							acctRef.addAccountRef(newAcctId, id, aft.getNewDefaultAssgrp(id).getAssgrpRef());
						}
						newIds.add(newAcctId);
					}
				}
			}
			// The ref built from the collected mappings goes to the handler with the period's
			// begin date and id. The method then recurses on the new table, passing newIds with
			// isMasterId set to false, since newIds already hold account ids; nPid becomes the
			// lower bound for the next version's enable period.
			AccountTableRef acctTableRef = new AccountTableRef(aft.getOldAccountTableId(),
							aft.getNewAccountTableId(), acctRef);
			// 处理余额转换
			handler.handle(orgId, btId, period.getDate("begindate"), nPid, acctTableRef);
			// 递归处理后续的科目表版本
			updateBal4One(orgId, btId, aft.getNewAccountTableId(), nPid, newIds, false, handler);
		}
	}


	private Map<Long, Long> getMaster2Id(long orgId, Date date, long acctTableId) {
		List<QFilter> filters = new ArrayList<>(4);
		// An account qualifies when date lies in [startdate, enddate); if several ids share a
		// masterid, the last one read wins in the map.
		filters.add(new QFilter("startdate", "<=", date));
		filters.add(new QFilter("enddate", ">", date));
		filters.add(new QFilter("accounttable", "=", acctTableId));
		// 按组织过滤基础资料
		filters.add(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId));
		Map<Object, DynamicObject> accounts = BusinessDataServiceHelper.loadFromCache("bd_accountview", "id,masterid",
						filters.toArray(new QFilter[filters.size()]));
		Map<Long, Long> map = new HashMap<>(10);
		for (Map.Entry<Object, DynamicObject> entry : accounts.entrySet()) {
			DynamicObject acct = entry.getValue();
			map.put(acct.getLong("masterid"), acct.getLong("id"));
		}
		return map;
	}

	private Map<Long, AccountTableRef> getAcctTableRecord(long orgId, long btId, long acctTableId, long periodId, boolean isMasterId) {
		QFilter forg = new QFilter("org", "=", orgId);
		QFilter fbt = new QFilter("booktype", "=", btId);
		QFilter faccttable = new QFilter("oldaccttab", "=", acctTableId);
		// The >= filter keeps a version that starts at the given period itself, and sorting on
		// enableperiod gives the LinkedHashMap its order.
		QFilter fep = new QFilter("enableperiod", ">=", periodId);
		DynamicObjectCollection verCol = QueryServiceHelper.query("gl_book_version",
						"org,oldaccttab,accounttable,enableperiod",
						new QFilter[]{forg, fbt, faccttable, fep}, "enableperiod");
		Map<Long, AccountTableRef> ref = new LinkedHashMap<>(3);
		for (DynamicObject obj : verCol) {
			AccountTableRef acctTableRef = null;
			// Each ref is built with the passed acctTableId as the old table and this row's
			// accounttable as the new one.
			if (isMasterId) {
				acctTableRef = AccountRefUtils.getMasterAccountTableRef(orgId, acctTableId,
								obj.getLong("accounttable"));
			} else {
				acctTableRef = AccountRefUtils.getAccountTableRef(orgId, acctTableId, obj.getLong("accounttable"));
			}
			ref.put(obj.getLong("enableperiod"), acctTableRef);
		}
		return ref;
	}

	@Override
	protected TransBalHandler getTransBalHandler() {
		// The handler holds no state and only forwards its arguments to BalanceTransferUtils with
		// the ACCOUNTBALANCE transfer type.
		return new TransBalHandler() {
			@Override
			public void handle(Long orgId, Long bookTypeId, Date date, Long periodId,
							AccountTableRef acctTblRef) {
				BalanceTransferUtils.transfer(orgId, bookTypeId, date, periodId,
								acctTblRef, BalTransferType.ACCOUNTBALANCE);
			}
		};
	}
}
