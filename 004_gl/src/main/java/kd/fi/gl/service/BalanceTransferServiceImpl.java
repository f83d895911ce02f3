/*
 * Carries account balances across an account table change for each book the company can switch,
 * from a begin date. Enable and its check pass true to the book lookup, and disable and its check
 * pass false. The check methods run the same lookup and only return its result. Enable and disable
 * walk the returned books and transfer or undo the balances at each book's current period.
 */
package kd.fi.gl.service;

import java.util.Date;

import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.ext.fi.accountref.CheckResult;
import kd.bos.ext.fi.accountref.IAccountTableRefService;
import kd.fi.gl.accountref.constant.BalTransferType;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.accountref.utils.GLAccountRefUtil;
import kd.fi.gl.accsys.AccountBookInfo;

public class BalanceTransferServiceImpl implements IAccountTableRefService {

	@Override
	public void enable(long companyId, Date beginDate, AccountTableRef accountIdRef) {
		GLAccountRefUtil.AccountBookCheckResult acctBookCheckRst = BalanceTransferUtils.getEnableableAccountBook(companyId,beginDate,accountIdRef, true);
        for (AccountBookInfo bookInfo : acctBookCheckRst.getBooks()) {
            // Books the lookup left out get no transfer, and the period used is each book's
            // current period.
            BalanceTransferUtils.transfer(companyId, bookInfo.getBookTypeId(), beginDate, bookInfo.getCurPeriodId(), accountIdRef, BalTransferType.ACCOUNTBALANCE);
        }
	}

	@Override
	public CheckResult enableCheck(long companyId, Date beginDate, AccountTableRef accountIdRef) {
		GLAccountRefUtil.AccountBookCheckResult acctBookCheckRst = BalanceTransferUtils.getEnableableAccountBook(companyId,beginDate,accountIdRef, true);
        return acctBookCheckRst.getCheckResult();
	}

	@Override
	public void disable(long companyId, Date beginDate, AccountTableRef accountIdRef) {
		GLAccountRefUtil.AccountBookCheckResult acctBookCheckRst = BalanceTransferUtils.getEnableableAccountBook(companyId,beginDate,accountIdRef, false);
        for (AccountBookInfo bookInfo : acctBookCheckRst.getBooks()) {
            // Reverses the enable transfer with the same arguments, taking its book list from the
            // lookup run with the false flag.
            BalanceTransferUtils.unTransfer(companyId, bookInfo.getBookTypeId(), beginDate, bookInfo.getCurPeriodId(), accountIdRef, BalTransferType.ACCOUNTBALANCE);
        }
	}

	@Override
	public CheckResult disableCheck(long companyId, Date beginDate, AccountTableRef accountIdRef) {
		GLAccountRefUtil.AccountBookCheckResult acctBookCheckRst = BalanceTransferUtils.getEnableableAccountBook(companyId,beginDate,accountIdRef, false);
        return acctBookCheckRst.getCheckResult();
	}

}
