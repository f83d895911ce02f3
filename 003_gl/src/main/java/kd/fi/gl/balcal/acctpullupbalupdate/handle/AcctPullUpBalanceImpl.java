/*
 * Repoints general-ledger balance rows from old account IDs to new ones for each organization.
 * updateBalanceData first rebuilds the request. It queries gl_balance for rows whose org is among
 * the requested orgs and whose account is among the requested old IDs, then regroups the hits by
 * (org, book type) and reattaches each old ID's new ID. Each group then runs a batch UPDATE as the
 * callback passed to Lock.tryLock under that org, book type and LockKey.BalanceCal. Book type IDs
 * and groupings sent by the caller are thrown away by the rebuild.
 */
package kd.fi.gl.balcal.acctpullupbalupdate.handle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.balcal.acctpullupbalupdate.param.AcctBalanceVersionUpdateParam;
import kd.fi.gl.balcal.acctpullupbalupdate.param.MasterIdNewAndOld;
import kd.fi.gl.balcal.acctpullupbalupdate.param.OrgAndMasterIdList;
import kd.fi.gl.lock.Lock;
import kd.fi.gl.lock.LockKey;

public class AcctPullUpBalanceImpl implements IAcctPullUpBalance {

	@Override
	public List<Map<String, Object>> updateBalanceData(AcctBalanceVersionUpdateParam updateParam) {
		// After this step, only (org, book type) pairs that really have balance rows remain, so an
		// input group with no balance rows yields no result entry at all.
		updateParam = rebuildParam(updateParam);
		List<Map<String, Object>> resultList = new ArrayList<>(10);
		List<OrgAndMasterIdList> orgAndMasterIdLists = updateParam.getOrgAndMasterIdLists();
		for (OrgAndMasterIdList orgAndMasterIdList : orgAndMasterIdLists) {
			long orgId = orgAndMasterIdList.getOrgId();
			long bookTypeId = orgAndMasterIdList.getBookTypeId();
			List<MasterIdNewAndOld> masterIdGroups = orgAndMasterIdList.getMasterIdGroups();
			Map<String, Object> result = new HashMap<>(16);
			result.put("success", true);
			// The result map starts as success=true and is flipped to false only when tryLock
			// returns false; results follow HashMap iteration order of the rebuilt groups, not the
			// order of the caller's list.
			if (!Lock.tryLock(orgId, bookTypeId, LockKey.BalanceCal, () -> updateBalData(orgId, masterIdGroups))) {
				result.put("success", false);
			}
			resultList.add(result);
		}
		return resultList;
	}
	
	/**
	 * Builds a new param object instead of editing the one passed in; the original list is only
	 * read.
	 */
	private AcctBalanceVersionUpdateParam rebuildParam(AcctBalanceVersionUpdateParam param) {
		// 1. 准备数据
		List<OrgAndMasterIdList> orgAndMasterIdLists = param.getOrgAndMasterIdLists();
		List<Long> orgs = new ArrayList<>(orgAndMasterIdLists.size());
		List<Long> accountIds = new ArrayList<>(10);
		// A later pair with the same old ID replaces the earlier new ID, so each old ID maps to a
		// single new ID across all orgs.
		Map<Long,Long> masterIdOldMapNew = new HashMap<>(16);
		for (OrgAndMasterIdList orgAndMasterIdList : orgAndMasterIdLists) {
			long orgId = orgAndMasterIdList.getOrgId();
			orgs.add(orgId);
			List<MasterIdNewAndOld> masterIdGroups = orgAndMasterIdList.getMasterIdGroups();
			for (MasterIdNewAndOld masterIdGroup : masterIdGroups) {
				long oldId = masterIdGroup.getOldId();
				long newId = masterIdGroup.getNewId();
				accountIds.add(oldId);
				masterIdOldMapNew.put(oldId, newId);
			}
		}
		
		// 2.查询余额表的组织、核算体系、科目
		QFilter orgFilter = new QFilter("org.id", "in", orgs);
		// Org and account filters are applied independently, so any requested org combined with
		// any requested old account matches, not only the pairs the caller grouped together.
		QFilter acctFilter = new QFilter("account.id", "in", accountIds);
		StringBuilder sb = new StringBuilder();
		sb.append("booktype.id");
		sb.append(",").append("org.id");
		sb.append(",").append("account.id");
		DataSet queryDataSet = QueryServiceHelper.queryDataSet("rebuildParam", "gl_balance", sb.toString(), new QFilter[] {orgFilter,acctFilter} , null);
		// Keys are one-entry maps {orgId=bookTypeId}; HashMap compares them by content, so rows
		// with equal org and book type land in the same list. Example: rows (org 1, booktype 5,
		// acct 100) and (1, 5, 101) give {1=5} -> [100, 101].
		Map<Map<Long, Long>, List<Long>> newOrgAndMasterIdListsMap =  new HashMap<>(16);
		for (Row row : queryDataSet) {
			Map<Long,Long> orgBooktype = new HashMap<>(1);
			orgBooktype.put(row.getLong("org.id"), row.getLong("booktype.id"));
			List<Long> acctIds = null;
			if (newOrgAndMasterIdListsMap.containsKey(orgBooktype)) {
				acctIds = newOrgAndMasterIdListsMap.get(orgBooktype);
			}else {
				acctIds = new ArrayList<>(10);
			}
			acctIds.add(row.getLong("account.id"));
			// Putting the list back is harmless when the key already existed, because it is the
			// same list object.
			newOrgAndMasterIdListsMap.put(orgBooktype, acctIds);
		}
		
		// 3. 拼OrgAndMasterIdList
		List<OrgAndMasterIdList> newOrgAndMasterIdLists = new ArrayList<>(10);
		for (Map.Entry<Map<Long, Long>, List<Long>> mapListEntry : newOrgAndMasterIdListsMap.entrySet()) {
			OrgAndMasterIdList paramObj = new OrgAndMasterIdList();
			Map<Long, Long> key = mapListEntry.getKey();
			// Each key holds exactly one entry, so this loop runs once and sets both org and book
			// type.
			for (Map.Entry<Long, Long> keyEntry : key.entrySet()) {
				paramObj.setOrgId(keyEntry.getKey());
				paramObj.setBookTypeId(keyEntry.getValue());
			}
			List<Long> mapListEntryValue = mapListEntry.getValue();
			List<MasterIdNewAndOld> masterIdGroups = new ArrayList<>(mapListEntryValue.size());
			for (Long acctIds : mapListEntryValue) {
				MasterIdNewAndOld newAndOld = new MasterIdNewAndOld();
				newAndOld.setOldId(acctIds);
				// The account came from a query filtered on the collected old IDs, so its new ID
				// is read from the map built in step 1.
				newAndOld.setNewId(masterIdOldMapNew.get(acctIds));
				masterIdGroups.add(newAndOld);
			}
			paramObj.setMasterIdGroups(masterIdGroups);
			newOrgAndMasterIdLists.add(paramObj);
		}
		
		// 4. 拼AcctBalanceVersionUpdateParam
		AcctBalanceVersionUpdateParam reParam = new AcctBalanceVersionUpdateParam();
		reParam.setOrgAndMasterIdLists(newOrgAndMasterIdLists);
		return reParam;
	}

	/**
	 * Only orgId and the ID pairs are used; the book type the lock was taken under does not reach
	 * the SQL.
	 */
	private void updateBalData(long orgId, List<MasterIdNewAndOld> masterIdGroups) {
        List<Object[]> updateParams = new ArrayList<>(1024);
        for (MasterIdNewAndOld masterIdGroup : masterIdGroups) {
            Object[] updateParam = new Object[3];
            // Array order must match the SQL placeholders: new account, old account, org.
            updateParam[0] = masterIdGroup.getNewId();
            updateParam[1] = masterIdGroup.getOldId();
            updateParam[2] = orgId;
            updateParams.add(updateParam);
        }
        // An empty group sends no statement to the database.
        if (updateParams.size() > 0) {
        	patchExecute(updateParams);
        }
    }

    private void patchExecute(List<Object[]> insertParams) {
        // The WHERE has no book type condition, so every balance row of that org holding the old
        // account is repointed.
        final String sql = "UPDATE T_GL_BALANCE SET FACCOUNTID=?  WHERE FACCOUNTID=? AND FORGID=?";
        DB.executeBatch(DBRoute.of("gl"), sql, insertParams);
    }
}
