/*
 * Implements the account-table switch for current-account balances. When the old and new account
 * tables differ, enable finds the book versions that can switch on the given date. It then moves
 * each book's balances using the ACCCURRENT transfer type.
 */
package kd.fi.gl.service;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.ext.fi.accountref.IAccountTableRefService;
import kd.fi.gl.accountref.constant.BalTransferType;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;

/**
 * 客商新旧服务切换
 */
public class AcccurrentTransRecordImpl implements IAccountTableRefService {

	/**
	 * 每个账簿都必须在一个会计期间进行客商新旧服务的切换，切换的时候进行期初数据
	 */
	public void enable(long orgId, Date enableDate, AccountTableRef accountIdRef) {

		// 根据总账接口类型判断是否需要客商新旧服务切换
		if (accountIdRef.getOldAccountTableId() == accountIdRef.getNewAccountTableId()) {
			// The same table on both sides means there is nothing to switch.
			return;
		}

		// 根据组织id和切换日期及账簿类型和核算权限情况获取可以切换的版本信息： 包括账簿id和启用期间id
		Map<Object, DynamicObject> bookVersionInfos = BalanceTransferUtils.queryVersionInfosByDate(orgId,
				accountIdRef.getOldAccountTableId(), accountIdRef.getNewAccountTableId(), enableDate);
		for (DynamicObject bookVersionInfo : bookVersionInfos.values()) {
			// Each book is transferred with its own book type and the enable period id read from
			// its version record.
			BalanceTransferUtils.transfer(orgId, bookVersionInfo.getLong("booktype.id"), enableDate,
					bookVersionInfo.getLong("enableperiod_id"), accountIdRef, BalTransferType.ACCCURRENT);
		}

	}

	public void disable(long orgId, Date disableDate, AccountTableRef accountIdRef) {

	}

}
