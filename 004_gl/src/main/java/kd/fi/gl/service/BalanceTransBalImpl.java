/*
 * Moves account balances from an old account table to a new one for a company from a begin date,
 * with one transfer for each book version found; disabling does nothing.
 */
package kd.fi.gl.service;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.ext.fi.accountref.IAccountTableRefService;
import kd.fi.gl.accountref.constant.BalTransferType;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;

public class BalanceTransBalImpl implements IAccountTableRefService{

	@Override
	public void enable(long companyId, Date beginDate, AccountTableRef accountIdRef) {
		// When the old and new tables are the same there is nothing to move, so no version lookup
		// or transfer runs.
		if(accountIdRef.getOldAccountTableId()==accountIdRef.getNewAccountTableId()){
			return;
		}
		Map<Object,DynamicObject> bookVersionInfos = BalanceTransferUtils.queryVersionInfosByDate(companyId, accountIdRef.getOldAccountTableId(), accountIdRef.getNewAccountTableId(), beginDate);
		for(DynamicObject bookVersionInfo : bookVersionInfos.values()){
			// Each book is transferred at the enable period read from its version record, not at a
			// current period.
			BalanceTransferUtils.transfer(companyId, bookVersionInfo.getLong("booktype.id"), beginDate,
					bookVersionInfo.getLong("enableperiod_id"),
					accountIdRef, BalTransferType.ACCOUNTBALANCE);
		}
	}

	@Override
	public void disable(long companyId, Date beginDate, AccountTableRef accountIdRef) {
	}
}
