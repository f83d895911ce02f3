/*
 * Supplies the version-balance update with a handler that calls BalanceTransferUtils.transfer with
 * the ACCCURRENT transfer type; it overrides only getTransBalHandler.
 */
package kd.fi.gl.balcal;

import java.util.Date;

import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.fi.gl.accountref.constant.BalTransferType;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;

/**
 *
 * 现行版科目余额
 *
 */
public class AcccurrentVersionBalCal extends BalanceVersionBalCal {

	@Override
	protected TransBalHandler getTransBalHandler() {
		return new TransBalHandler() {
			@Override
			public void handle(Long orgId, Long bookTypeId, Date transDate, Long periodId, AccountTableRef acctTblRef) {
				BalanceTransferUtils.transfer(orgId, bookTypeId, transDate,
						periodId,acctTblRef, BalTransferType.ACCCURRENT);
			}
		};
	}

}
