/*
 * Implements the current-account switch service together with its checks. enable and disable both
 * ask BalanceTransferUtils for the books eligible on the date, passing true when enabling and
 * false when disabling. They then transfer or untransfer each book's balances in its current
 * period. enableCheck returns that eligibility result directly. disableCheck also refuses when
 * current-account records on the new accounts already appear in the reciprocal write-off log.
 */
package kd.fi.gl.service;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.ext.fi.accountref.CheckResult;
import kd.bos.ext.fi.accountref.IAccountTableRefService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accountref.constant.BalTransferType;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.accountref.utils.GLAccountRefUtil;
import kd.fi.gl.accsys.AccountBookInfo;

/**
 * 客商新旧服务切换
 */
public class AcccurrentTransferServiceImpl implements IAccountTableRefService {

	/**
	 * Fields of gl_reciprocal_log holding the ids of matched current-account records on either
	 * side of a write-off.
	 */
	private static final String WRITEOFFENTRY = "writeoffentry";

	private static final String BUYERENTRY = "buyerentry";


	/**
	 * 每个账簿都必须在一个会计期间进行客商新旧服务的切换，切换的时候进行期初数据
	 */
	public void enable(long orgId, Date enableDate, AccountTableRef accountIdRef) {
		GLAccountRefUtil.AccountBookCheckResult acctBookCheckRst = BalanceTransferUtils.getEnableableAccountBook(orgId,
				enableDate, accountIdRef, true);
		for (AccountBookInfo bookInfo : acctBookCheckRst.getBooks()) {
			// Each book is transferred in the current period reported by the eligibility result.
			BalanceTransferUtils.transfer(orgId, bookInfo.getBookTypeId(), enableDate, bookInfo.getCurPeriodId(),
					accountIdRef, BalTransferType.ACCCURRENT);
		}
	}

	@Override
	public CheckResult enableCheck(long orgId, Date enableDate, AccountTableRef accountIdRef) {
		GLAccountRefUtil.AccountBookCheckResult acctBookCheckRst = BalanceTransferUtils.getEnableableAccountBook(orgId,
				enableDate, accountIdRef, true);
		
		return acctBookCheckRst.getCheckResult();
		
	}
	@Override
	public void disable(long orgId, Date disableDate, AccountTableRef accountIdRef) {
		GLAccountRefUtil.AccountBookCheckResult acctBookCheckRst = BalanceTransferUtils.getEnableableAccountBook(orgId,
				disableDate, accountIdRef, false);
		for (AccountBookInfo bookInfo : acctBookCheckRst.getBooks()) {
			// Mirrors enable with unTransfer, over the books found with the flag set to false.
			BalanceTransferUtils.unTransfer(orgId, bookInfo.getBookTypeId(), disableDate, bookInfo.getCurPeriodId(),
					accountIdRef, BalTransferType.ACCCURRENT);
		}
	}

	@Override
	public CheckResult disableCheck(long orgId, Date disableDate, AccountTableRef accountIdRef) {
		//校验可反启用的账簿
		GLAccountRefUtil.AccountBookCheckResult acctBookCheckRst = BalanceTransferUtils.getEnableableAccountBook(orgId,
                disableDate, accountIdRef, false);
		CheckResult checkResult = acctBookCheckRst.getCheckResult();
        // An ineligible book set fails at once and skips the queries below.
        if(!checkResult.isSuccess()){
            return checkResult;
        }
        //判断是否存在核销记录
        //bd_accountview 获取数据库id和masterid对应关系
        Set<Long> newAccountIds = accountIdRef.getNewAccountIdSet();
        Set<Long> newAccountMasterIds = new HashSet<>(newAccountIds.size());
		// The record query below filters account by master id, so the new account ids are first
		// mapped to master ids through bd_accountview.
		try (
				DataSet  dSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".disableCheck",
						"bd_accountview",
						"masterid",
						new QFilter[]{new QFilter("id", "in", newAccountIds)},
						null);
		) {
			for (Row row : dSet) {
                newAccountMasterIds.add(row.getLong("masterid"));
            }
		}

		QFilter orgFilter = new QFilter("org", "=", orgId);
		QFilter acctFilter = new QFilter("account", "in", newAccountMasterIds);
		// Only this org's records on those accounts whose status is not "0" are collected.
		QFilter statusFilter = new QFilter("status", "!=", "0");
		Set<Long> recordIds = new HashSet<>(newAccountMasterIds.size());
		try (
				DataSet  dSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
						"gl_acccurrent",
						"id",
						new QFilter[]{orgFilter,acctFilter,statusFilter},
						null);
		) {
			for (Row row : dSet) {
                recordIds.add(row.getLong("id"));
            }
		}
		CheckResult checkErrResult = new CheckResult();
		// With no such records the log lookup is skipped; a single log row naming any record as
		// buyer or write-off entry is enough to refuse.
		if (!recordIds.isEmpty()){
			boolean existFutureWriteOffRecord = QueryServiceHelper.exists("gl_reciprocal_log", new QFilter[]{new QFilter(BUYERENTRY, "in", recordIds).or(new QFilter(WRITEOFFENTRY, "in", recordIds))});
			if (existFutureWriteOffRecord){
				checkErrResult.setSuccess(false);
				checkErrResult.setMessage(ResManager.loadKDString("存在未来期间已核销记录，不允许反启用。",
						"AcccurrentTransferServiceImpl_0", "fi-gl-mservice", new Object[0]));
			}
		}
		// When nothing blocks, the newly created result is returned without further changes.
		return checkErrResult;

	}


}
