/*
 * Contract for bulk repointing of balance rows, returning one result map per processed group.
 */
package kd.fi.gl.balcal.acctpullupbalupdate.handle;

import java.util.List;
import java.util.Map;

import kd.fi.gl.balcal.acctpullupbalupdate.param.AcctBalanceVersionUpdateParam;

public interface IAcctPullUpBalance {

	public List<Map<String, Object>> updateBalanceData(AcctBalanceVersionUpdateParam param);
}
