/*
 * Gives out a new AcctPullUpBalanceImpl on every call, so no instance is shared between callers.
 */
package kd.fi.gl.balcal.acctpullupbalupdate;

import kd.fi.gl.balcal.acctpullupbalupdate.handle.AcctPullUpBalanceImpl;
import kd.fi.gl.balcal.acctpullupbalupdate.handle.IAcctPullUpBalance;

public class AcctPullUpBalanceServiceFactory {
	
	public static IAcctPullUpBalance getHandle() {
		return new AcctPullUpBalanceImpl();
	}

}
